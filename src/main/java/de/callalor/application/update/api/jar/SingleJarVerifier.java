/*
 * Checks that a jar is signed throughout and that a signer chains to one of the given trusted root
 * certificates, throwing SecurityException otherwise. verify opens the jar, requires a manifest,
 * and reads every non-directory entry that is not a signature file to its end, so that JarFile
 * checks its digest and exposes its signers. It then hands each entry to checkCertificateFor,
 * which collects the self-signed certificates on each signer's chain and accepts the entry only if
 * one of them is in the trusted list.
 */
package de.callalor.application.update.api.jar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class SingleJarVerifier
{

    /**
     * Returns normally only if every checked entry passes; an IOException from opening or reading,
     * or a SecurityException raised by JarFile when an entry's content fails its digest,
     * propagates to the caller.
     */
    public static void verify( File jarFile, List<X509Certificate> trustedRootCAs ) throws IOException
    {
        Objects.requireNonNull( jarFile, "Jar file is required." );

        try (JarFile javaJarFile = new JarFile( jarFile ))
        {
            Manifest manifest = javaJarFile.getManifest();
            if( Objects.isNull( manifest ) )
            {
                throw new SecurityException( "The jar does not contain a manifest." );
            }

            // One 8 KB buffer serves all entries, because the data read is discarded.
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> jarEntries = javaJarFile.entries();
            while( jarEntries.hasMoreElements() )
            {
                JarEntry jarEntry = jarEntries.nextElement();
                if( jarEntry.isDirectory() )
                {
                    continue;
                }
                // Signature blocks, signature files and the manifest cannot sign themselves, so
                // they are skipped; "META-INF/CERT.SF" is skipped, but "META-INF/services/x" must
                // still be signed.
                if( hasToBeIgnored( jarEntry.getName() ) )
                {
                    continue;
                }
                try( InputStream jarEntryInputStream = javaJarFile.getInputStream( jarEntry ) )
                {
                    // call read() to enforce verification / validation check
                    // discard the data
                    while( jarEntryInputStream.read( buffer ) != -1 )
                    {
                        // nothing
                    }
                }
                // This must follow the full read, because a JarEntry reports its certificates only
                // after its stream was read to the end.
                checkCertificateFor( jarEntry, trustedRootCAs );

            }
        }
    }

    private static boolean hasToBeIgnored( String path )
    {
        return path.startsWith( "META-INF/" ) && ( path.endsWith( ".RSA" ) || path.endsWith( ".SF" ) || path.endsWith( "MANIFEST.MF" ) );
    }

    private static void checkCertificateFor( JarEntry jarEntry, List<X509Certificate> trustedRootCAs )
    {
        Certificate[] usedCertificates = jarEntry.getCertificates();
        // An entry without certificates is unsigned and fails the whole jar.
        if( usedCertificates == null || usedCertificates.length == 0 )
        {
            throw new SecurityException( "The jar contains unsinged file: " + jarEntry.getName() );
        }

        // Roots from all signers are pooled, so one signer chaining to a trusted root is enough
        // for the entry.
        List<X509Certificate> rootCAs = new ArrayList<>();
        for( CodeSigner codeSigner : jarEntry.getCodeSigners() )
        {
            rootCAs.addAll( determineRootCAs( codeSigner.getSignerCertPath().getCertificates().toArray( new Certificate[0] ) ) );
        }
        if( !containsTrustedCA( rootCAs, trustedRootCAs ) )
        {
            throw new SecurityException( "The jar is signed by an untrusted signer." );
        }
    }

    /**
     * X509Certificate.equals compares encoded forms, so the trusted list must hold the very same
     * root certificates, not just ones with the same names.
     */
    private static boolean containsTrustedCA( List<X509Certificate> rootCAs, List<X509Certificate> trustedRootCAs )
    {
        for( X509Certificate rootCA : rootCAs )
        {
            if( trustedRootCAs.contains( rootCA ) )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Walks the cert path from the signer onward and collects the self-signed certificates up to
     * the first break in the chain. For [leaf, intermediate, root], each certificate verifies
     * against the next one's key, and only root, whose subject equals its issuer, is returned; for
     * [leaf, unrelated], the walk stops at index 1 and returns nothing unless the leaf is itself
     * self-signed.
     */
    private static List<X509Certificate> determineRootCAs( Certificate[] usedCertificates )
    {
        List<X509Certificate> result = new ArrayList<>();
        for( int i = 0; i < usedCertificates.length; i++ )
        {
            X509Certificate x509Certificate = (X509Certificate) usedCertificates[i];
            // The chain, signer first, ends before the first certificate whose key did not sign
            // the one before it.
            if( i > 0 && !isSignedBy( usedCertificates[i - 1], x509Certificate ) )
            {
                break;
            }
            // A certificate naming itself as its issuer counts as a root here.
            if( x509Certificate.getSubjectX500Principal().equals( x509Certificate.getIssuerX500Principal() ) )
            {
                result.add( x509Certificate );
            }
        }

        return result;
    }

    /**
     * Any failed verification, whether from a wrong key, a bad signature or an unsupported
     * algorithm, yields false instead of an exception, so determineRootCAs simply ends its walk.
     */
    private static boolean isSignedBy( Certificate certificate, X509Certificate issuer )
    {
        try
        {
            certificate.verify( issuer.getPublicKey() );
            return true;
        }
        catch( GeneralSecurityException e )
        {
            return false;
        }
    }
}
