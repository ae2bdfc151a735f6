import de.callalor.application.update.applicationpart.PatchProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;

/**
 * Example start of an application, run from its install folder: applies a waiting patch (the JVM
 * then exits with 100) or cleans up after a patch run.
 * <br>
 * Arguments: root certificate file, update folder, patch file name, app ID, app version.
 */
public class ApplyPatch {

    public static void main(String[] args) throws Exception {
        X509Certificate rootCA;
        try (InputStream inputStream = new FileInputStream(args[0])) {
            rootCA = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(inputStream);
        }

        new PatchProcessor(new File(args[1]), args[2], Collections.singletonList(rootCA), args[3], args[4]).execute();
    }
}
