/*
 * Checks that Version parses dotted forms and Java version strings such as 17.0.15+6 into four
 * numbers, filling missing ones with zeros, compares them part by part, and throws ParseException
 * on empty or non-numeric text.
 */
package de.callalor.application.update.applicationpart.patchinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

class VersionTest
{

	@Test
	void parsesNamedFormsInOrder() throws Exception
	{
		assertEquals("1.2.0.0", new Version("1.2").toString());
		assertEquals("1.2.3.4", new Version("1.2.3.4").toString());
		assertEquals("17.0.15.6", new Version("17.0.15+6").toString());
		assertTrue(new Version("1.2").compareTo(new Version("1.2.3.4")) < 0);
		assertTrue(new Version("1.2.3.4").compareTo(new Version("1.8.0_292-b10")) < 0);
		assertTrue(new Version("1.8.0_292-b10").compareTo(new Version("17.0.15+6")) < 0);
		// 17.0.15 ranks above 17.0.2 because parts compare as numbers, not as text.
		assertTrue(new Version("17.0.15+6").compareTo(new Version("17.0.2")) > 0);
		assertEquals(new Version("1.2"), new Version("1.2.0.0"));
	}

	@Test
	void malformedVersionGivesParseException()
	{
		for (String malformed : new String[] {"", "1.x", "a.b.c.d"})
		{
			assertThrows(ParseException.class, () -> new Version(malformed), malformed);
		}
	}
}
