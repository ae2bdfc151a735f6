/*
 * Checks a signed patch archive in the update folder against the running application, Java
 * runtime, operating system and installed add-ons, and if every check passes swaps the patch's
 * wrapper configuration in for the live wrapper.conf and exits the JVM with
 * WrapperConf.RESTART_CODE. On a later start, a communication file in the update folder marks a
 * finished patch run: its result is logged, an old Java folder may be deleted, the update folder
 * contents are removed, and execute returns without looking for a new patch. All environment
 * values are fixed in the constructor and only read afterwards. Within execute the order is fixed:
 * signature verification, then precondition checks, then permission checks, and only then any file
 * change.
 */
package de.callalor.application.update.applicationpart;

import de.callalor.application.update.api.SystemOutLogger;
import de.callalor.application.update.api.communication.CommunicationData;
import de.callalor.application.update.api.content.IDiffEntry;
import de.callalor.application.update.api.patch.PatchReader;
import de.callalor.application.update.api.wrapperconf.OsType;
import de.callalor.application.update.api.wrapperconf.WrapperConf;
import de.callalor.application.update.applicationpart.exception.PatchException;
import de.callalor.application.update.applicationpart.io.DeleteFileVisitor;
import de.callalor.application.update.applicationpart.io.PermissionChecker;
import de.callalor.application.update.applicationpart.patchinfo.PatchInfo;
import de.callalor.application.update.applicationpart.patchinfo.PatchInfoBuilder;
import de.callalor.application.update.applicationpart.patchinfo.Version;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * Constructors capture the environment once; execute is the only public entry point, while
 * checkPatchPreconditions and switchWrapperConf are package-visible.
 */
public class PatchProcessor {

    private static final SystemOutLogger               LOG                       = new SystemOutLogger(PatchReader.class);
    /**
     * Relative to the process working directory, so permission checks and old Java removal resolve
     * against wherever the JVM was started.
     */
    private static final Path                          APP_HOME_PATH             = (new File(".")).toPath();
    /**
     * Temporary name for the patched configuration, written beside the live wrapper.conf before
     * the two renames in switchWrapperConf.
     */
    private static final String                        PATCH_WRAPPER_CONF_FILENAME  = "wrapper.conf_patch";
    private final String                               appID;
    private final Version                              currentAppVersion;
    private final Version                              currentJavaVersion;
    private final OsType                               currentOsType;
    private final List<X509Certificate>                certList;
    private final File                                 updateFolder;
    private final String                               patchFilename;
    private final PermissionChecker                    permissionChecker;
    private final Version                              currentApiVersion;
    private final Version                              currentConfigVersion;
    /**
     * Maps add-on ID to installed version string; stored as given and only read in
     * checkPostPatchAddonVersion.
     */
    private final Map<String, String>                  installedAddOns;
    /**
     * Not null-checked; used only to locate the live wrapper.conf via getAppWrapperConfFile.
     */
    private final String wrapperConfFolder;


    /**
     * Uses the default API version, reuses the application version as the config version, and
     * passes an empty add-on map, so every add-on counts as not installed.
     */
    public PatchProcessor(File updateFolder, String patchFilename, List<X509Certificate> certList, String appID, String currentAppVersionString) throws ParseException, PatchException {
        this(updateFolder, patchFilename, certList, appID, currentAppVersionString, WrapperConf.DEFAULT_API_VERSION, currentAppVersionString, new HashMap<String, String>(0));
    }

    public PatchProcessor(File updateFolder, String patchFilename, List<X509Certificate> certList, String appID, String currentAppVersionString, String currentApiVersionString, String currentConfigVersionString, Map<String, String> installedAddOns) throws ParseException, PatchException {
        this(updateFolder, patchFilename, certList, appID, currentAppVersionString, currentApiVersionString, currentConfigVersionString, installedAddOns, WrapperConf.DEFAULT_WRAPPER_CONF_FOLDER);
    }

    /**
     * Version strings are parsed here, so a malformed string fails construction with
     * ParseException, and an unsupported OS fails it with PatchException before execute can run.
     */
    public PatchProcessor(File updateFolder, String patchFilename, List<X509Certificate> certList, String appID, String currentAppVersionString, String currentApiVersionString, String currentConfigVersionString, Map<String, String> installedAddOns, String wrapperConfFolder) throws ParseException, PatchException {
        Objects.requireNonNull(updateFolder, "Update folder is required.");
        Objects.requireNonNull(patchFilename, "Patch filename is required.");
        Objects.requireNonNull(certList, "Trusted root CA certificates are required.");
        Objects.requireNonNull(appID, "AppID is required.");
        Objects.requireNonNull(currentAppVersionString, "Current application version is required.");
        Objects.requireNonNull(currentApiVersionString, "Current api version is required.");
        Objects.requireNonNull(currentConfigVersionString, "Current config version is required.");
        Objects.requireNonNull(installedAddOns, "Map of installed addOns can't be NULL.");

        this.updateFolder = updateFolder;
        this.patchFilename = patchFilename;
        this.certList = certList;
        this.appID = appID;
        this.currentAppVersion = new Version(currentAppVersionString);
        this.currentJavaVersion = determineCurrentJavaVersion();
        this.currentOsType = determineCurrentOSType();
        this.permissionChecker = new PermissionChecker(APP_HOME_PATH);
        this.currentApiVersion = new Version(currentApiVersionString);
        this.currentConfigVersion = new Version(currentConfigVersionString);
        this.installedAddOns = installedAddOns;
        this.wrapperConfFolder = wrapperConfFolder;
    }

    private Version determineCurrentJavaVersion() throws ParseException {
        // The runtime's full version property is parsed with the same Version type used for the
        // patch's Java requirements, so both compare directly.
        String javaVersionString = System.getProperty("java.runtime.version");

        return new Version(javaVersionString);
    }

    private OsType determineCurrentOSType() throws PatchException {

        // A null architecture is treated as 64-bit; otherwise any architecture name containing
        // "64" counts as x64, e.g. "amd64" gives x64 and "x86" gives x86.
        final String osArch = SystemUtils.OS_ARCH;
        final boolean isX64;

        if (osArch != null) {
            isX64 = osArch.contains("64");
        } else {
            isX64 = true;
        }

        if (SystemUtils.IS_OS_WINDOWS) {

            return isX64? OsType.WINDOWS_x64 : OsType.WINDOWS_x86;
        } else if (SystemUtils.IS_OS_LINUX) {

            return isX64? OsType.LINUX_x64 : OsType.LINUX_x86;
        } else if (SystemUtils.IS_OS_MAC_OSX) {

            // macOS has a single type regardless of architecture.
            return OsType.MAC_OS;
        }

        // Any OS other than Windows, Linux or macOS is rejected.
        throw new PatchException(String.format("The application is running on not supported OS (architecture: %s; name: %s; version: %s).", SystemUtils.OS_ARCH, SystemUtils.OS_NAME, SystemUtils.OS_VERSION));
    }

    /**
     * Starts procedure of processing the patches
     *
     * @throws PatchException
     *             is thrown if the processing fails
     */
    public void execute() throws PatchException {

        // When a previous run's communication file exists, this call only cleans up; a waiting
        // patch file is not examined until the next start.
        if (purgeOldPatch()) {
            return;
        }

        // The inner catch only logs IOException and PatchException, so a rejected patch is not
        // fatal and control reaches the "No executable patch found" log; anything else, such as a
        // ConfigurationException from the precondition checks, reaches this outer catch and is
        // rethrown wrapped in PatchException.
        try {
            File patchFile = new File(updateFolder, patchFilename);
            LOG.logInfo("Looking for patch file: " + patchFile.getAbsolutePath());
            // only run if we got a patch file
            if (patchFile.exists()) {

                LOG.logInfo("Processing Patch[" + patchFile.getName() + "]");

                PatchReader reader = new PatchReader(patchFile, certList);
                try {
                    // The signature is verified before the wrapper configuration is read from the
                    // archive, so nothing from an unverified archive drives the checks.
                    reader.verifySignedJar();

                    WrapperConf patchWrapperConf = reader.getWrapperConf();
                    PatchInfo patchInfo = PatchInfoBuilder.buildPatchInfo(patchFile, patchWrapperConf);
                    checkPatchPreconditions(patchInfo);

                    LOG.logInfo("Found valid patch file. [" + patchFile.getPath() + "]");

                    // Permissions are checked after the preconditions but before switchWrapperConf
                    // touches any file, so a failure here leaves the installation unchanged.
                    checkReadWritePermission(reader);

                    File wrapperConfFile = getAppWrapperConfFile();

                    // Once this succeeds the live wrapper.conf is already the patched one, so the
                    // JVM has to end to pick it up.
                    switchWrapperConf(wrapperConfFile, patchWrapperConf);

                    // end current JVM
                    System.exit(WrapperConf.RESTART_CODE);

                    return;
                } catch (IOException | PatchException e) {
                    LOG.logError("There was an error processing Patch[" + patchFile.getName() + "]: " + e.getMessage());
                }
            }
            // Reached both when no patch file exists and when a found patch was rejected and
            // logged above.
            LOG.logInfo("No executable patch found");
        } catch (Exception e) {

            throw new PatchException("There was an error processing the patches: " + e.getMessage(), e);
        }
    }

    /**
     * Performs verification checks to make sure the patch has all required elements before applying it.
     *
     * @param patchToCheck
     * @throws IOException
     * @throws ConfigurationException
     */
    void checkPatchPreconditions(PatchInfo patchToCheck) throws IOException, ConfigurationException, PatchException {
        // The four common checks run first; the first failing check throws, and its message names
        // the failed requirement.
        checkPatchJavaMinVersion(patchToCheck);
        checkPatchForAppID(patchToCheck);
        checkPatchForAppVersion(patchToCheck);
        checkPatchValidForOS(patchToCheck);

        // A non-blank add-on ID switches to the add-on rules; otherwise the patch is treated as an
        // application patch with its own version and Java checks.
        if (StringUtils.isNotBlank(patchToCheck.getAddonID())) {
            checkAddonApiVersion(patchToCheck);
            checkPostPatchAddonVersion(patchToCheck);
            checkAddonConfigVersion(patchToCheck);
        } else {
            checkAfterPatchAppVersion(patchToCheck);
            checkAppJavaMinVersion(patchToCheck);
            checkPostPatchAppJavaVersion(patchToCheck);
        }
    }

    /**
     * A patch without a config version skips this check; otherwise the versions must compare
     * equal, so current config 2.0 against a patch for 2.1 is rejected.
     */
    private void checkAddonConfigVersion(PatchInfo patchToCheck) throws PatchException {
        if (patchToCheck.getAddonConfigVersion() == null) {
            return;
        }

        if (currentConfigVersion.compareTo(patchToCheck.getAddonConfigVersion()) != 0) {
            throw new PatchException(String.format("The patch has unsupported config '%s'.", patchToCheck.getAddonConfigVersion()));
        }
    }

    /**
     * Unlike the config version, the API version is mandatory: a null value falls through to the
     * exception, whose message then shows null.
     */
    private void checkAddonApiVersion(PatchInfo patchToCheck) throws PatchException {

        if (patchToCheck.getAddonApiVersion() != null && currentApiVersion.compareTo(patchToCheck.getAddonApiVersion()) == 0) {
            return;
        }

        throw new PatchException(String.format("The patch has unsupported API '%s'.", patchToCheck.getAddonApiVersion()));
    }

    /**
     * An add-on missing from the map or with a blank version passes, as a fresh install. Otherwise
     * the patch must raise the version strictly: installed 1.2 against patch 1.2 gives "same",
     * installed 1.3 against patch 1.2 gives "newer". The PatchExceptions thrown inside the try are
     * not caught by the ParseException handler and propagate unchanged.
     */
    private void checkPostPatchAddonVersion(PatchInfo patchToCheck) throws PatchException {
        String currentAddOnVersionString = installedAddOns.get(patchToCheck.getAddonID());

        if (StringUtils.isNoneBlank(currentAddOnVersionString)) {
            try {
                Version currentAddOnVersion = new Version(currentAddOnVersionString);

                if (patchToCheck.getPostPatchAddonVersion() == null) {
                    throw new PatchException("No addon version set in the patch.");
                }

                if (currentAddOnVersion.compareTo(patchToCheck.getPostPatchAddonVersion()) >= 0) {

                    if (currentAddOnVersion.compareTo(patchToCheck.getPostPatchAddonVersion()) == 0) {
                        throw new PatchException(String.format("The already installed addon version is the same '%s'.", patchToCheck.getPostPatchAddonVersion()));
                    } else {
                        throw new PatchException(String.format("The already installed addon version '%s' is newer than '%s'.", currentAddOnVersion, patchToCheck.getPostPatchAddonVersion()));
                    }
                }
            } catch (ParseException e) {
                throw new PatchException(String.format("Could not read version of installed addon '%s'", patchToCheck.getAddonID()), e);
            }
        }
    }

    /**
     * Runs only when the patch declares a post-patch Java version. If the patch keeps the Java
     * path already configured in the live wrapper.conf, the running Java must equal that declared
     * version, because the same path cannot yield a different Java. Equality uses equals rather
     * than compareTo.
     */
    private void checkPostPatchAppJavaVersion(PatchInfo patchToCheck) throws PatchException, IOException, ConfigurationException {

        if (patchToCheck.getPostPatchAppJavaVersion() != null) {
            WrapperConf appWrapperConf = getAppWrapperConf();

            String oldJavaPath = appWrapperConf.getProperty(WrapperConf.PROPERTY_JVM_EXECUTABLE);

            if (StringUtils.isBlank(oldJavaPath)) {
                throw new PatchException("No java path defined in the application.");
            }

            // wrapper conf file in patch has old java path set -> check java version
            // if path not changed, a patch will probably not install another java version
            if (oldJavaPath.equals(patchToCheck.getNewJavaPath())) {

                if (!currentJavaVersion.equals(patchToCheck.getPostPatchAppJavaVersion())) {
                    throw new PatchException(String.format("The defined new java path in the patch '%s' is already in use with java version '%s', but '%s' is set in the patch.", patchToCheck.getNewJavaPath(), currentJavaVersion, patchToCheck.getPostPatchAppJavaVersion()));
                }
            }
        }
    }

    /**
     * The minimum Java version for the new application is mandatory, and the running Java must be
     * at least that version; e.g. running 11 against a minimum of 17 throws.
     */
    private void checkAppJavaMinVersion(PatchInfo patchToCheck) throws PatchException {
        if (patchToCheck.getMinAppJavaVersion() != null && currentJavaVersion.compareTo(patchToCheck.getMinAppJavaVersion()) >= 0) {
            return;
        }

        throw new PatchException(String.format("The new application version needs at least Java '%s'.", patchToCheck.getMinAppJavaVersion()));
    }

    /**
     * A post-patch application version is mandatory and must be strictly newer: current 3.1
     * against patch 3.1 is "already installed", current 3.2 is "newer", and patch 3.2 on current
     * 3.1 passes.
     */
    private void checkAfterPatchAppVersion(PatchInfo patchToCheck) throws PatchException {
        if (patchToCheck.getPostPatchAppVersion() != null) {
            if (currentAppVersion.compareTo(patchToCheck.getPostPatchAppVersion()) > 0) {
                throw new PatchException(String.format("The current application version '%s' is newer than '%s'.", currentAppVersion, patchToCheck.getPostPatchAppVersion()));
            } else if (currentAppVersion.compareTo(patchToCheck.getPostPatchAppVersion()) == 0) {
                throw new PatchException(String.format("The current application version '%s' is already installed.", patchToCheck.getPostPatchAppVersion()));
            }
        } else {

            throw new PatchException("No new application version is defined in the patch.");
        }
    }

    private void checkPatchForAppID(PatchInfo patchToCheck) throws PatchException {
        // A blank patch application ID always fails; otherwise the IDs must match exactly, case
        // included.
        if (StringUtils.isNotBlank(patchToCheck.getAppID()) && appID.equals(patchToCheck.getAppID())) {
            return;
        }

        throw new PatchException(String.format("The patch is for %s only.", patchToCheck.getAppID()));
    }

    private void checkPatchForAppVersion(PatchInfo patchToCheck) throws PatchException {
        // A missing minimum application version fails the check; otherwise the current version
        // must be at least the minimum.
        if (patchToCheck.getMinAppVersion() != null && currentAppVersion.compareTo(patchToCheck.getMinAppVersion()) >= 0) {
            return;
        }

        throw new PatchException(String.format("The patch needs at least application version '%s'.", patchToCheck.getMinAppVersion()));
    }

    private void checkPatchJavaMinVersion(PatchInfo patchToCheck) throws PatchException {
        // Operands are reversed compared with the other checks (minimum <= current), which means
        // the same as current >= minimum.
        if (patchToCheck.getMinPatcherJavaVersion() != null && patchToCheck.getMinPatcherJavaVersion().compareTo(currentJavaVersion) <= 0) {
            return;
        }

        throw new PatchException(String.format("The patch needs at least Java version '%s'.", patchToCheck.getMinPatcherJavaVersion()));
    }

    /**
     * Checks for the current OS type and compares it with the OS type from the patch
     *
     * @param patchToCheck
     */
    private void checkPatchValidForOS(final PatchInfo patchToCheck) throws PatchException {
        // OsType.ALL accepts every platform; otherwise the type must match exactly, so a
        // WINDOWS_x86 patch is rejected on WINDOWS_x64.
        if (OsType.ALL.equals(patchToCheck.getOsType()) || currentOsType.equals(patchToCheck.getOsType())) {
            return;
        }

        throw new PatchException(String.format("The patch is only for OS type '%s'. ", patchToCheck.getOsType()));
    }

    /**
     * Iterates through the update folder and delete all patched files/directories
     *
     * @return <code>true</code> if patch info and some files/directory were deleted
     * @throws PatchException
     *             if deletion of some file goes wrong
     */
    private boolean purgeOldPatch() throws PatchException {
        // The existence of this file is the only signal that a previous patch run finished.
        File communicatioFile = new File(updateFolder, CommunicationData.FILENAME);

        if (communicatioFile.exists()) {
            CommunicationData communicationData = getCommunicationData(communicatioFile);

            // The communication data is read before removeFilesIn deletes the update folder
            // contents, which include this file.
            logPatchResult(communicationData);

            removeOldJava(communicationData);

            removeFilesIn(updateFolder.toPath());

            // Returns true whenever the file existed; any failed deletion throws instead of
            // returning.
            return true;
        }

        return false;
    }

    private void removeOldJava(CommunicationData communicationData) throws PatchException {
        String oldJavaPath = communicationData.getOldJavaPath();

        // do nothing if no java path found
        if (StringUtils.isNotBlank(oldJavaPath)) {
            // A missing old Java folder only logs a warning; there is nothing to delete.
            if (!new File(oldJavaPath).exists()) {
                LOG.logWarn("Old java folder doesn't exist: " + oldJavaPath);
            } else {
                String appJavaPath;
                // load application wrapper.conf
                try {
                    // The live wrapper.conf is re-read here to learn which Java the application is
                    // configured to use now.
                    WrapperConf appWrapperConf = getAppWrapperConf();

                    appJavaPath = appWrapperConf.getProperty(WrapperConf.PROPERTY_JVM_EXECUTABLE);
                } catch (IOException | ConfigurationException e) {
                    throw new PatchException(String.format("Could not read file 'wrapper.conf'."), e);
                }

                // Paths are compared after trimming; if the live configuration still points at the
                // old Java, deleting it would remove the runtime in use, so it is kept.
                if (oldJavaPath.trim().equals(appJavaPath.trim())) {
                    // application wrapper.conf has set the old java path in use
                    // -> OLD JAVA CAN'T BE REMOVED!
                    LOG.logWarn("Using java folder is the same as the old used java folder. So the java folder will not be removed.");
                } else {

                    // Example: an old executable "jre/bin/java" yields "jre", resolved to "./jre".
                    Path javaHome = determineJavaHome(oldJavaPath);
                    Path fullPath = APP_HOME_PATH.resolve(javaHome);

                    LOG.logInfo("Removing old java path: " + fullPath);

                    removeFilesIn(fullPath);

                    // remove java root direction
                    try {
                        // Files.delete fails on a non-empty directory, so the contents are removed
                        // by removeFilesIn first.
                        Files.delete(fullPath);
                    } catch (IOException e) {
                        throw new PatchException(String.format("Could not remove root directory of old java."), e);
                    }
                }
            }
        }
    }

    /**
     * Drops two levels from the executable path: the executable itself and the folder containing
     * it.
     */
    private Path determineJavaHome(String javaExecutablePath) {
        return Paths.get(javaExecutablePath).getParent().getParent();
    }

    private void logPatchResult(CommunicationData communicationData) {
        LOG.logInfo("Patch result code: " + communicationData.getResultCode() + "; description: " + communicationData.getResultDescription());
    }

    /**
     * Read failures of the communication file are wrapped so purgeOldPatch only throws
     * PatchException.
     */
    private CommunicationData getCommunicationData(File communicatioFile) throws PatchException {
        try {
            return new CommunicationData(communicatioFile);
        } catch (IOException | ConfigurationException e) {
            throw new PatchException(String.format("Could not read communication file."), e);
        }
    }

    /**
     * Deletes file recursively
     *
     * @param path
     * @throws PatchException
     */
    private void removeFilesIn(Path path) throws PatchException {
        try {
            // NOFOLLOW_LINKS makes a dangling symbolic link count as existing; a path that does
            // not exist at all is a no-op.
            if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                Files.walkFileTree(path, new DeleteFileVisitor(path));
            }

        } catch (IOException e) {
            throw new PatchException(String.format("Could not remove file/directory."), e);
        }
    }

    /**
     * Methods prepares and replaces existing wrapper.conf file by patched wrapper.conf.
     *
     * @param wrapperConfFile
     * @param patchWrapperConf
     * @throws IOException
     * @throws PatchException
     */
    void switchWrapperConf(File wrapperConfFile, WrapperConf patchWrapperConf) throws IOException, PatchException {
        // The temporary file is placed in the same folder as wrapper.conf, so both renames stay
        // within one directory.
        File patchWrapperConfFile = new File(wrapperConfFile.getParentFile(), PATCH_WRAPPER_CONF_FILENAME);

        // The patch configuration gets the JVM executable of the live configuration before it is
        // written, so the patched wrapper.conf keeps the currently configured Java path.
        updateJVM(patchWrapperConf, wrapperConfFile);

        try {
            patchWrapperConf.writeTo(patchWrapperConfFile);
        } catch (IOException | ConfigurationException e) {
            throw new IOException("Could not write patch wrapper.conf file.", e);
        }

        // not atomic operation -> use try catch block to roll-back
        // backup current wrapper.conf file
        File wrapperConfBackupFile = new File(wrapperConfFile.getParentFile(), WrapperConf.WRAPPER_CONF_BACKUP_FILENAME);
        // Sequence: temp file written, live file renamed to the backup, temp file renamed to live.
        // If the first rename fails, the temp file is deleted and the live file is untouched; if
        // the second fails, the backup is renamed back. After success the backup keeps the
        // previous configuration.
        try {
            rename(wrapperConfFile, wrapperConfBackupFile);
        } catch (IOException e) {
            patchWrapperConfFile.delete();
            throw e;
        }
        // create patched wrapper.conf file
        try {
            rename(patchWrapperConfFile, wrapperConfFile);
        } catch (IOException e) {
            rename(wrapperConfBackupFile, wrapperConfFile);
            patchWrapperConfFile.delete();
            throw e;
        }
    }

    /**
     * ConfigurationException is wrapped in PatchException, while an IOException from reading the
     * file propagates unchanged.
     */
    private void updateJVM(WrapperConf patchWrapperConf, File wrapperConfFile) throws IOException, PatchException {
        WrapperConf appWrapperConf;
        String jvmExecutablePath;
        // get the JVM from the product wrapper.conf
        try {
            appWrapperConf = new WrapperConf(wrapperConfFile);
            jvmExecutablePath = appWrapperConf.getProperty(WrapperConf.PROPERTY_JVM_EXECUTABLE);
        } catch (ConfigurationException e) {
            throw new PatchException(String.format("Could not read application wrapper.conf file."), e);
        }

        // set the application JVM to the patch wrapper.conf
        patchWrapperConf.setProperty(WrapperConf.PROPERTY_JVM_EXECUTABLE, jvmExecutablePath);
    }

    /**
     * Parses a fresh instance on every call, so each caller sees the file as it is on disk at that
     * moment.
     */
    private WrapperConf getAppWrapperConf() throws IOException, ConfigurationException {
        return new WrapperConf(getAppWrapperConfFile());
    }

    private File getAppWrapperConfFile(){
        return new File(wrapperConfFolder, WrapperConf.WRAPPER_CONF_FILENAME);
    }

    private void rename(File sourceFile, File targetFile) throws IOException {
        // File.renameTo reports failure by returning false; converting it to IOException lets the
        // rollback catches in switchWrapperConf run.
        if (!sourceFile.renameTo(targetFile)) {
            throw new IOException("Could not rename '" + sourceFile.getPath() + "' to '" + targetFile.getPath() + "'");
        }
    }

    /**
     * Method checks if the current user has sufficient rights (write access) to update the application.
     *
     * @param patchReader
     * @throws PatchException
     * @throws IOException
     */
    private void checkReadWritePermission(PatchReader patchReader) throws PatchException, IOException {
        // A set, so several diff entries sharing a top-level folder add that folder only once.
        Set<Path> paths = new HashSet<>();

        // check launcher folder
        paths.add(APP_HOME_PATH.resolve(WrapperConf.DEFAULT_WRAPPER_CONF_FOLDER));
        // check update folder
        paths.add(updateFolder.toPath());

        SortedSet<IDiffEntry> allDiffEntries = patchReader.getAllDiffs();

        // Only the first path element of each diff entry is used, e.g. an entry "lib/a.jar" adds
        // "./lib".
        for (IDiffEntry diffEntry : allDiffEntries) {
            // first sub-folder of the diff directory
            Path rootPath = diffEntry.getPath().getName(0);

            if (rootPath != null) {
                // maybe the folder doesn't exist
                Path checkPath = APP_HOME_PATH.resolve(rootPath);

                // Only existing folders are added; a top-level folder that the patch would create
                // is not checked.
                if (Files.exists(checkPath)) {
                    paths.add(checkPath);
                }
            }
        }

        // A failure here is thrown as PatchException or IOException, which execute logs before
        // skipping the patch.
        permissionChecker.checkPermissions(paths);
    }
}
