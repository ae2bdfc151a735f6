/*
 * Checks that CommunicationData written to a file reads back unchanged: queued patch names return
 * in the order added, followed by the result code, its description and the old Java path.
 */
package de.callalor.application.update.api.communication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommunicationDataTest
{
    @Test
    void writtenDataReadsBack( @TempDir File folder ) throws Exception
    {
        File communicationFile = new File( folder, CommunicationData.FILENAME );
        CommunicationData written = new CommunicationData();
        written.addNextPatch( "first.jar" );
        written.addNextPatch( "second.jar" );
        written.setResultCode( ResultCode.FAILURE );
        written.setResultDescription( "Could not copy lib/core.jar" );
        written.setOldJavaPath( "java/jdk8/bin/java" );
        written.writeTo( communicationFile );

        CommunicationData read = new CommunicationData( communicationFile );
        assertEquals( "first.jar", read.getNextPatch() );
        assertEquals( "second.jar", read.getNextPatch() );
        // Once the two queued names are taken, the queue is empty, and getNextPatch reports that
        // as null rather than throwing.
        assertNull( read.getNextPatch() );
        assertEquals( ResultCode.FAILURE, read.getResultCode() );
        assertEquals( "Could not copy lib/core.jar", read.getResultDescription() );
        assertEquals( "java/jdk8/bin/java", read.getOldJavaPath() );
    }
}
