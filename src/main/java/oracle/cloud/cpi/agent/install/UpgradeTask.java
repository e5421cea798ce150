/*
 * Applies a downloaded agent upgrade from oic_connectivity_agent.zip in the working directory. run
 * first stages the archive's lib files, version file and connectivityagent.jar under .new names,
 * then asks the agent to quiesce inbound endpoints. On Windows it saves the app credentials to a
 * temp file, stops the agent, launches cpi_upgradeutility.jar with this process id and JVM
 * options, and exits once the launch succeeds. Elsewhere it stops the agent and swaps the staged
 * files in by atomic moves, keeping the replaced ones under agenthome/backups/<label> and rolling
 * back on a failed move, then sets the patcher's restart flag. A static failure counter shared by
 * every instance drives up to twenty resubmissions through the upgrade scheduler before an alert
 * is raised; the audit record's version values come from static fields that VersionTask sets.
 */
package oracle.cloud.cpi.agent.install;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import oracle.cloud.cpi.agent.alert.AlertLevel;
import oracle.cloud.cpi.agent.alert.AlertType;
import oracle.cloud.cpi.agent.audit.AuditEvent;
import oracle.cloud.cpi.agent.audit.AuditType;
import oracle.cloud.cpi.agent.audit.JDKLoggerAuditor;

class UpgradeTask implements Runnable {

    private static final JDKLoggerAuditor AUDITOR = JDKLoggerAuditor.getInstance();
    /**
     * Keys of the audit map built in captureUpgradeAuditEvent.
     */
    private static final String PREVIOUS_VERSION_STR = "previous version";
    private static final String NEW_VERSION_STR = "new version";
    private static final String TOTAL_TIME = "Total time (ms)";

    /**
     * Counts consecutive failed runs across all UpgradeTask instances, since each retry is a new
     * instance; run resets it after a run that throws nothing and after the alert.
     */
    private static AtomicInteger counter = new AtomicInteger();

    public UpgradeTask() {}

    @Override
    public void run() {
        AgentPatcher.PATCHER_LOGGER.log(Level.INFO, AgentPatcher.PATCHER_LOGGER_PREFIX + "Starting Connectivity Agent upgrade...");

        long starttime = System.currentTimeMillis();

        // The zip, the staged files, the backups and the swap in performUpgrade all resolve
        // against this working directory, so the JVM must run from the directory that holds
        // agenthome and connectivityagent.jar.
        Path target = Paths.get(".").toAbsolutePath().normalize();


        boolean isunzip = false;
        try {
            // unzipAgent returns true whenever it completes and throws otherwise, so any staging
            // failure goes to the retry handling below.
            isunzip = unzipAgent(Paths.get("oic_connectivity_agent.zip").toAbsolutePath().normalize(), target);

            if (isunzip) {
                // Quiescing logs its own failures and never throws, so the upgrade goes ahead even
                // if endpoints could not be quiesced.
                quiesceInboundEndpoints();

                boolean isupgrade = false;
                String osName = System.getProperty("os.name");
                // os.name is upper-cased first, so any value containing windows in any letter case
                // takes the Windows path.
                if (osName != null && osName.toUpperCase().contains("WINDOWS")) {
                    // When the utility is launched this call ends the JVM with System.exit, so the
                    // audit below runs on this path only when no launch happened.
                    performUpgradeOnWindows();
                } else {
                    stopAgent();
                    // performUpgrade returns true or throws; a thrown error skips startAgent and
                    // the audit and goes to the retry handling.
                    isupgrade = performUpgrade(target);
                    if (isupgrade) {
                        startAgent();
                    }
                }

                // The elapsed time spans staging, quiescing, stopping and swapping, measured from
                // starttime.
                captureUpgradeAuditEvent(starttime);
            }
            // Only a run that threw nothing gets here, which clears the failure streak.
            counter.set(0);
        } catch (Exception e) {
            // Worked example: consecutive failures one to twenty read 1..20 and each queues a
            // fresh task; the twenty-first reads 21, raises the alert and resets the counter, so
            // the next failure starts a new cycle of twenty retries.
            int failureCounter = counter.incrementAndGet();
            if (failureCounter <= 20) {
                AgentPatcher.PATCHER_LOGGER.log(Level.SEVERE, 
                        "Upgrade Task failed. Resubmitting...", e);
                // Passing null asks for a fresh task; UpgradeTaskScheduler.submitTask substitutes
                // a new UpgradeTask for null.
                AgentPatcher.patcherSchedulerManager.getUpgradeTaskScheduler().submitTask(null);
            } else {
                AgentPatcherUtils.logFailureAlert(
                        "Agent upgrade Upgrade Task failed", AlertType.FAILURE,
                        AlertLevel.MEDIUM, 
                        "Perform manual upgrade, if this issue persist for longer time", 
                        e);
                 counter.set(0);
            }
        }
    }

    private void captureUpgradeAuditEvent(long starttime) {
        // Both version labels as VersionTask last stored them plus elapsed milliseconds; if
        // VersionTask has not run in this JVM the version values are null.
        Map<Object, Object> upgradeInfoMap = new HashMap<Object, Object>();
        upgradeInfoMap.put(PREVIOUS_VERSION_STR, VersionTask.previous_version);
        upgradeInfoMap.put(NEW_VERSION_STR, VersionTask.new_version);
        upgradeInfoMap.put(TOTAL_TIME, System.currentTimeMillis() - starttime);
        AUDITOR.audit(AuditEvent.toAuditEvent("Agent upgrade completed", AuditType.UPGRADE, upgradeInfoMap));
    }

    private static String getRunningAgentProcess() {
        // Keeps the text before the first @ of the runtime name, e.g. 12345@host gives 12345; a
        // name without @ makes indexOf return -1 and substring throw, which
        // performUpgradeOnWindows handles as a failed launch.
        String processName = ManagementFactory.getRuntimeMXBean().getName();
        // processName is expected to be in the format: '<pid>@<hostname>'
        String processId = processName.substring(0, processName.indexOf("@"));
        return processId;
    }

    private static void storeAppIDCredentialsForWindows(Path tempFilePath) throws Exception {
        Class cpiUtilsClass = null;
        Class encryptionUtilsClass = null;
        try {
            // CpiUtils and EncryptionUtil come from the thread's context class loader without
            // initialisation at load time; the first static call through reflection initialises
            // them.
            cpiUtilsClass = Class.forName("oracle.cloud.cpi.agent.util.CpiUtils", false,
                                           Thread.currentThread().getContextClassLoader());
            Method m = cpiUtilsClass.getMethod("getUsername");
            String username = (String)(m.invoke(null));
            m = cpiUtilsClass.getMethod("getPassword");
            String password = (String)(m.invoke(null));
            encryptionUtilsClass = 
                    Class.forName("oracle.cloud.cpi.agent.util.EncryptionUtil", false,
                                Thread.currentThread().getContextClassLoader());
            Method method = encryptionUtilsClass.getMethod("encrypt", String.class);
            // Both values pass through EncryptionUtil.encrypt, and the file gets exactly two
            // lines, username first, then password.
            username = (String)(method.invoke(null, username));
            password = (String)(method.invoke(null, password));
            List<String> lines = new ArrayList<>();
            lines.add(username);
            lines.add(password);
            // Files.write with default options truncates any file left by an earlier attempt.
            Files.write(tempFilePath, lines);
        }catch (Exception e) {
            AgentPatcher.PATCHER_LOGGER.log(Level.INFO,
            AgentPatcher.PATCHER_LOGGER_PREFIX + "Error encountered while storing appid for upgrade on Windows...");
            // Rethrown after logging so performUpgradeOnWindows deletes the temp file and run's
            // retry logic sees the failure.
            throw e;
        }
    }

    /**
     * Stages the upgrade without touching the live files: every copy goes to a .new name or a new
     * path that performUpgrade later moves into place.
     */
    private boolean unzipAgent(Path zipFileUri, Path targetDir) throws Exception {

        AgentPatcher.PATCHER_LOGGER.log(Level.INFO, AgentPatcher.PATCHER_LOGGER_PREFIX + "Copying required downloaded artifacts to agenthome...");
        AgentPatcher.PATCHER_LOGGER.log(Level.INFO, AgentPatcher.PATCHER_LOGGER_PREFIX + "Downloaded artifacts location {0}", zipFileUri);
        AgentPatcher.PATCHER_LOGGER.log(Level.INFO, AgentPatcher.PATCHER_LOGGER_PREFIX + "Target location for copying {0}", targetDir);
        try{
        // The zip is opened as a file system so entries are copied with ordinary Files calls, and
        // it is closed when this try-with-resources block ends; a missing or unreadable zip throws
        // here.
        try (FileSystem zipFs =
            FileSystems.newFileSystem(zipFileUri, null)) {
            Path pathInZip = zipFs.getPath("agenthome", "lib");
            final Path newTargetDir =
                targetDir.resolve(Paths.get("agenthome", "lib.new"));

            // createDirectories keeps an existing lib.new, so files left there by an earlier run
            // stay, and same-named ones are replaced below.
            Files.createDirectories(newTargetDir);

            Files.walkFileTree(pathInZip, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path filePath,
                                                 BasicFileAttributes attrs)
                                                 throws IOException {
                    // Only the file name is kept, so the lib tree is flattened into lib.new;
                    // same-named files from different subfolders overwrite each other and the last
                    // one visited remains.
                    Files.copy(filePath,
                               newTargetDir.resolve(filePath.getFileName().toString()),
                               StandardCopyOption.REPLACE_EXISTING);


                    return FileVisitResult.CONTINUE;
                }

            });

            // version lands at agenthome/version.new, the name performUpgrade moves into place.
            Path pathInZipVersion = zipFs.getPath("agenthome", "version");
            Files.copy(pathInZipVersion,
                       targetDir.resolve(Paths.get("agenthome", 
                                                   pathInZipVersion.getFileName().toString() +
                                                   ".new")),
                       StandardCopyOption.REPLACE_EXISTING);

            Path pathInZipConnAgentJar =
                zipFs.getPath("connectivityagent.jar");
            // connectivityagent.jar is staged at the working directory root as
            // connectivityagent.jar.new.
            Files.copy(pathInZipConnAgentJar,
                       targetDir.resolve(Paths.get(pathInZipConnAgentJar.getFileName().toString() +
                                                   ".new")),
                       StandardCopyOption.REPLACE_EXISTING);
            // Adding the updater utility jar file for windows upgrade
            Path windows_updater =
                zipFs.getPath("cpi_upgradeutility.jar");
            // The utility jar keeps its own name in the working directory, the relative path
            // performUpgradeOnWindows passes to java -jar.
            Files.copy(windows_updater,
                       targetDir.resolve(Paths.get(windows_updater.getFileName().toString())),
                       StandardCopyOption.REPLACE_EXISTING);
        }
      }catch(Exception e){
          AgentPatcher.PATCHER_LOGGER.log(Level.INFO, AgentPatcher.PATCHER_LOGGER_PREFIX + "Error encountered while copying required downloaded artifacts to agenthome...");
          // Files already copied stay on disk after this rethrow and are replaced on the next
          // attempt.
          throw e;
      }
        
       return true;
    }

    /**
     * Calls the static CpiAgentLoader.quiesceInbound by reflection through the context class
     * loader; any failure, a missing class included, is logged as severe and swallowed.
     */
    private void quiesceInboundEndpoints() {
        AgentPatcher.PATCHER_LOGGER.log(Level.INFO, AgentPatcher.PATCHER_LOGGER_PREFIX + "Quiescing Endpoints prior to upgrade...");
        Class cpiAgentLoaderClass = null;
        try {
            cpiAgentLoaderClass = Class.forName("oracle.cloud.cpi.agent.CpiAgentLoader", false,
                                           Thread.currentThread().getContextClassLoader());
            Method m = cpiAgentLoaderClass.getMethod("quiesceInbound");
            m.invoke(null);
        }catch (Exception e) {
            AgentPatcher.PATCHER_LOGGER.log(Level.SEVERE, AgentPatcher.PATCHER_LOGGER_PREFIX + "Unable to quiesce endpoints.", e);
        }
    }

    /**
     * Loads CpiAgentLoader through this class's own loader with initialisation and calls
     * shutdownAgent; failures are logged and swallowed, so the upgrade continues even if the agent
     * did not stop.
     */
    private void stopAgent() {
        AgentPatcher.PATCHER_LOGGER.log(Level.INFO, AgentPatcher.PATCHER_LOGGER_PREFIX + "Stopping agent prior to upgrade...");
        Class cpiAgentLoaderClass = null;
        try {
            cpiAgentLoaderClass =
                    Class.forName("oracle.cloud.cpi.agent.CpiAgentLoader", true, getClass().getClassLoader());
            Method m = cpiAgentLoaderClass.getMethod("shutdownAgent");
            m.invoke(null);
        } catch (Exception e) {
            AgentPatcher.PATCHER_LOGGER.log(Level.SEVERE, AgentPatcher.PATCHER_LOGGER_PREFIX + "Unable to stop Connectivity Agent.", e);
        }
    }


    private void performUpgradeOnWindows() throws Exception {
        boolean startedPatcher = false;
        // Needs the agent home system property, and a null value makes Paths.get throw before the
        // try below; mkdir creates only the last level, tmp.
        File tmpDirectory = new File(Paths.get(System.getProperty(InstallerConstants.AGENT_HOME_SYS_PROP),"tmp").toAbsolutePath().normalize().toString());
        if(!tmpDirectory.exists()){
            tmpDirectory.mkdir();
        }
        // The credential file is deleted here only when a step below throws.
        Path tempFilePath = Paths.get(System.getProperty(InstallerConstants.AGENT_HOME_SYS_PROP),"tmp","agentWindowsTempStore.caks").toAbsolutePath().normalize();
        try{
         AgentPatcher.PATCHER_LOGGER.log(Level.INFO,"Starting agent upgrade on Windows. Setting JVM args for Windows upgrade utility....");
         storeAppIDCredentialsForWindows(tempFilePath);
         // The credentials are written before the agent is stopped; stopAgent swallows its own
         // errors.
         stopAgent();
         RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
         // Input arguments are this JVM's options such as -D and -X flags, without the main class
         // or program arguments, and they are appended after the pid and quoted java path.
         List<String> arguments = runtimeMxBean.getInputArguments();
         String pid = getRunningAgentProcess();
         if(pid != null){
             String javaHome = System.getProperty("java.home");
             File f = new File(javaHome);
             f = new File(f, "bin");
             f = new File(f, "java.exe");
             // The java path passed as an argument is wrapped in double quotes; the program
             // element itself is unquoted, since exec takes each array item as one argument.
             String javaPath = "\"" + f.getPath() + "\"";
             // e.g. <java.home>\bin\java.exe -jar cpi_upgradeutility.jar 12345
             // "<java.home>\bin\java.exe" -Xmx1g.
             List<String> cmd = new ArrayList<>(Arrays.asList(f.getPath(), "-jar", "cpi_upgradeutility.jar", pid, javaPath));
             cmd.addAll(arguments);
             // The child inherits this process's working directory, where unzipAgent put
             // cpi_upgradeutility.jar; the returned Process is not waited on.
             Runtime.getRuntime().exec(cmd.toArray(new String[0]));
             startedPatcher = true;
         }else{
             startedPatcher = false;
             AgentPatcher.PATCHER_LOGGER.log(Level.SEVERE,"Unable to retrieve agent process id info. Skipping initiation of Windows upgrade utility...");
         }
     }catch(Exception e){
         startedPatcher = false;
         AgentPatcher.PATCHER_LOGGER.log(Level.INFO,"Error encountered when running Windows upgrade utility -"+ e.getMessage());
         // Only this failure path removes the credential file, before rethrowing to run's retry
         // logic.
         Files.deleteIfExists(tempFilePath);
         throw e;
     }
     try{    
     if(startedPatcher){
         System.out.println("Stopping Connectivity Agent for an upgrade...");
         // Ends this JVM once the utility is launched, so nothing after this call, run's audit
         // event included, happens on that path.
         System.exit(0);
     }else{
         // With no utility launched, the patcher's restart flag is set instead.
         AgentPatcher.setRestart(true);
     }
    }catch(Exception e){
        // Reached only if System.exit throws, for instance a SecurityException; the marker
        // resolves against the working directory and createNewFile leaves an existing file
        // unchanged.
        File file = new File(Paths.get("agenthome", "tmp", "running").toAbsolutePath().normalize().toString());
        file.createNewFile();
    }
    }

    /**
     * Six atomic moves in a fixed order: lib to the backup as lib.old, lib.new to lib, the jar to
     * the backup as connectivityagent.jar.old, the .new jar into place, then the same pair for
     * version. Each step after the first calls rollbackUpgrade before rethrowing.
     */
    private boolean performUpgrade(Path targetDir) throws IOException {
        System.out.println("Newer version of Agent found on OIC. Upgrading Agent...");
        AgentPatcher.PATCHER_LOGGER.log(Level.INFO, AgentPatcher.PATCHER_LOGGER_PREFIX + "Upgrading Connectivity Agent...");
        // The installed build label names the backup folder, agenthome/backups/<label>.
        String localBuildLabel = AgentPatcherUtils.readLocalBuildLabel();
        Path labelDir =
            targetDir.resolve(Paths.get("agenthome", "backups", localBuildLabel));
        try {
            // Removes a backup folder left at the same label so the moves below start from an
            // empty folder.
            deleteLabelDir(labelDir);
        } catch (Exception e) {
            // If that folder cannot be removed a fresh name is used, e.g. <label>_<current
            // millis>; label and labelDir change together because the moves use the label while
            // rollback uses labelDir.
            localBuildLabel = localBuildLabel + "_" + System.currentTimeMillis();
            labelDir =
                    targetDir.resolve(Paths.get("agenthome", "backups", localBuildLabel));
        }
        // Also creates agenthome/backups when it is missing.
        Files.createDirectories(labelDir);

        try {
            // Nothing has moved yet, so a failure here is rethrown without rollback.
            Files.move(targetDir.resolve(Paths.get("agenthome", "lib")),
                       targetDir.resolve(Paths.get("agenthome", "backups",
                                                   localBuildLabel, "lib.old")),
                      StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw e;
        }

        try {
            Files.move(targetDir.resolve(Paths.get("agenthome","lib.new")),
                                targetDir.resolve(Paths.get("agenthome","lib")),
                                StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // Here only lib.old exists in the backup, so rollback moves it back as lib.
            rollbackUpgrade(targetDir, labelDir);
            throw e;
        }

        try {
            Files.move(targetDir.resolve(Paths.get("connectivityagent.jar")),
                        targetDir.resolve(Paths.get("agenthome","backups",localBuildLabel,"connectivityagent.jar.old")),
                        StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            rollbackUpgrade(targetDir, labelDir);
            throw e;
        }
        
        try {
            Files.move(targetDir.resolve(Paths.get("connectivityagent.jar.new")),
                        targetDir.resolve(Paths.get("connectivityagent.jar")),
                        StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            rollbackUpgrade(targetDir, labelDir);
            throw e;
        }
        
        try {
            Files.move(targetDir.resolve(Paths.get("agenthome","version")),
                        targetDir.resolve(Paths.get("agenthome","backups",localBuildLabel,"version.old")),
                        StandardCopyOption.ATOMIC_MOVE);
            
            // If this last move fails, rollback restores all three items and sends the new lib and
            // jar back to their .new names.
            Files.move(targetDir.resolve(Paths.get("agenthome","version.new")),
                        targetDir.resolve(Paths.get("agenthome","version")),
                        StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            rollbackUpgrade(targetDir, labelDir);
            throw e;
        }
            
            // Old backups are pruned on a separate thread, keeping the one just written, and this
            // method returns without waiting for it.
            cleanupAfterUpgrade(localBuildLabel);
            return true;  
    }

    private void rollbackUpgrade(Path targetDir, Path backupDir) {
        // Puts back what performUpgrade moved to the backup; the new files go back to their .new names
        for (Path replaced : new Path[] { Paths.get("agenthome", "version"), Paths.get("connectivityagent.jar"),
                                          Paths.get("agenthome", "lib") }) {
            // Worked example: if moving version.new fails, version.old comes back as version, the
            // new jar goes to connectivityagent.jar.new and the old jar is restored, and likewise
            // lib goes to lib.new and lib.old to lib.
            Path current = targetDir.resolve(replaced);
            Path old = backupDir.resolve(replaced.getFileName() + ".old");
            try {
                // Items with no .old backup were never moved and are skipped, so the same loop
                // serves a failure at any step.
                if (Files.exists(old)) {
                    if (Files.exists(current)) {
                        Files.move(current, current.resolveSibling(replaced.getFileName() + ".new"),
                                   StandardCopyOption.ATOMIC_MOVE);
                    }
                    Files.move(old, current, StandardCopyOption.ATOMIC_MOVE);
                }
            } catch (IOException e) {
                // Each item is restored on its own; a failed one is logged and the loop goes on to
                // the rest.
                AgentPatcher.PATCHER_LOGGER.log(Level.SEVERE, AgentPatcher.PATCHER_LOGGER_PREFIX + "Unable to restore " + current + " from " + old, e);
            }
        }
    }

    private void cleanupAfterUpgrade(final String localBuildLabel) {
        // Start a new thread to clean up older upgrade backups, keeping the backup of the
        // build that was just replaced.
        Thread t = new Thread(new Runnable() {
                                 @Override
                                 public void run() {
                                     try {
                                         cleanBackupDir(Paths.get("agenthome","backups"),localBuildLabel);
                                     } catch (Exception e) {
                                         // Errors only log at INFO; the leftover folders are
                                         // pruned by a later upgrade's cleanup.
                                         AgentPatcher.PATCHER_LOGGER.log(Level.INFO, AgentPatcher.PATCHER_LOGGER_PREFIX + "Attempted cleanup of older upgrade backups. Failure caused due to {0}. It will be retried during next upgrade cycle.", e.getMessage());
                                     }
                                 }
                             });
        t.start();
    }

    /**
     * Deletes each direct subdirectory of the backups folder whose path text does not contain
     * toSkip, and leaves plain files. Example: with 1.0.1 and 1.0.2 and toSkip 1.0.2, only 1.0.1
     * goes; a folder 1.0.2_<millis> also contains the text and is kept.
     */
    private void cleanBackupDir(Path labelDir, String toSkip) throws IOException {
        long count =
                Files.list(labelDir).filter(path -> Files.isDirectory(path)).filter(p -> ! p.toString().contains(toSkip)).count();
        // The first pass only counts, so an empty result skips the second listing.
        if (count > 0) {
            Files.list(labelDir).filter(path -> Files.isDirectory(path)).filter(p -> ! p.toString().contains(toSkip)).
                           forEach((p) -> deleteLabelDir(p, true));
        }

    }

    private void deleteLabelDir(Path labelDir, boolean isUpgBKPDel) {
        // Deletes the backup directory; failures are logged or ignored rather than propagated.
        if (isUpgBKPDel) {
            try {
                // deleteIfExists removes a missing or empty directory; a non-empty one throws
                // DirectoryNotEmptyException and goes to the tree walk.
                Files.deleteIfExists(labelDir);
            } catch (DirectoryNotEmptyException e) {
                try {
                    Files.walkFileTree(labelDir, new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                              throws IOException {

                            Files.delete(file);
                            return FileVisitResult.CONTINUE;
                        }
                        @Override
                        public FileVisitResult postVisitDirectory(Path dir, IOException exc)
                                   throws IOException {

                            // postVisitDirectory runs after a folder's contents are visited, so
                            // each directory is already empty when deleted; the exc argument is
                            // not checked.
                            Files.delete(dir);
                            return FileVisitResult.CONTINUE;
                        }
                    });
                } catch (IOException walkException) {
                    AgentPatcher.PATCHER_LOGGER.log(Level.INFO, AgentPatcher.PATCHER_LOGGER_PREFIX + "Attempted cleanup of older upgrade backups. Failure caused due to {0}. It will be retried during next upgrade cycle.", walkException.getMessage());
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Same bottom-up delete as the overload above, but every IOException propagates so
     * performUpgrade can switch to a timestamped backup folder; a walk that fails partway leaves
     * the folder partly deleted.
     */
    private void deleteLabelDir(Path labelDir) throws IOException {
        try {
            Files.deleteIfExists(labelDir);
        } catch (DirectoryNotEmptyException e) {
            AgentPatcher.PATCHER_LOGGER.log(Level.WARNING, AgentPatcher.PATCHER_LOGGER_PREFIX + "Non empty backup directory {0} exists...Deleting backup directory", labelDir);
            Files.walkFileTree(labelDir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                      throws IOException {

                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }
                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc)
                           throws IOException {

                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }

            });
        }
    }
    private void createAgent() {
        System.out.println("Create new Agent instance");
    }

    /**
     * Updates the local properties file, then the OIC instance record, then the restart flag; both
     * updates log and swallow their errors, so the flag is set even if they fail.
     */
    private void startAgent() {
        AgentPatcher.PATCHER_LOGGER.log(Level.INFO, AgentPatcher.PATCHER_LOGGER_PREFIX + "Successfully upgraded Connectivity Agent. Re-starting after upgrade...");
        updateAgentVersionProperty();
        updateAgentInstanceVersion(AgentPatcher.getOICCredentials());
        AgentPatcher.setRestart(true);
    }

    /**
     * Sends AgentPatcher.getNewVersion to OIC; any exception becomes a warning, so the finished
     * upgrade is not treated as failed.
     */
    private void updateAgentInstanceVersion(Map credentials) {
        try {
            RESTCallsToICS.updateAgentInstanceVersion(credentials, AgentPatcher.getNewVersion());
        } catch (Exception e) {
            AgentPatcher.PATCHER_LOGGER.log(Level.WARNING, "Unable to update version for the upgraded agent in OIC. Agent is upgraded successfully. Version syncup will happen during the next upgrade cycle."); 
        }    
    }

    private void updateAgentVersionProperty() {
        // The config file sits at <agent home>/agent/config/<config file name>, and
        // onPremiseAgentVersion in it is set to the new version.
        String propAgentHome = System.getProperty(InstallerConstants.AGENT_HOME_SYS_PROP);
        String fileLocation = Paths.get(propAgentHome, "agent", "config", 
                                        InstallerConstants.CONFIG_FILE_NAME).toAbsolutePath().normalize().toString();
        Properties props = new Properties(); 
        URI fileUrl = Paths.get(fileLocation).toUri();
        if (fileUrl != null) {
            // The file is fully loaded before FileWriter opens and truncates it; Properties.store
            // writes a header comment and a timestamp line, and earlier comments and key order in
            // the file are not kept.
            try (FileReader reader = new FileReader(fileLocation)){ 
                 props.load(reader);
                 props.put("onPremiseAgentVersion",AgentPatcher.getNewVersion());
                 try(FileWriter writer = new FileWriter(fileLocation)) {
                     props.store(writer, "Updated via auto-upgrade");
                 }
            } catch (IOException e) {
                // A missing or unwritable file only logs a warning, and the upgrade still counts
                // as done.
                AgentPatcher.PATCHER_LOGGER.log(Level.WARNING, "Unable to update version for the upgraded agent in the properties file. Agent is upgraded successfully. Version sync-up will happen during the next upgrade cycle."); 
            }
        }
    }
}
