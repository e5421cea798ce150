/*
 * Checks OIC for a newer agent build and, if one is found, starts the download scheduler. It
 * fetches environment details and the agent build label over REST, records the old and new labels
 * in static fields that UpgradeTask's audit reads, and compares the labels as numbers with the
 * dots removed. Any exception raises a failure alert and ends the run; a null or 1.0.0 label ends
 * it after a severe log only.
 */
package oracle.cloud.cpi.agent.install;

import java.util.Map;
import java.util.logging.Level;

import oracle.cloud.cpi.agent.alert.AlertLevel;
import oracle.cloud.cpi.agent.alert.AlertType;

class VersionTask implements Runnable {

    /**
     * Set on each check that gets past the label test, before the local label is trimmed, and read
     * by UpgradeTask for its audit record.
     */
    static String previous_version;
    static String new_version;

    public VersionTask() {}
    @Override
    public void run() {
            boolean isDownload = false;

            AgentPatcher.PATCHER_LOGGER.log(Level.INFO,AgentPatcher.PATCHER_LOGGER_PREFIX + "Checking OIC for a new version of Connectivity Agent.");
            AgentPatcher.PATCHER_LOGGER.log(Level.INFO,AgentPatcher.PATCHER_LOGGER_PREFIX + "Current thread context loader - "+Thread.currentThread().getContextClassLoader());
            try {
                String[] env = getOICEnvironmentDetails(AgentPatcher.getOICCredentials());
                String agentBuildLabel =  RESTCallsToICS.getOICAgentEnvironmentDetails(AgentPatcher.getOICCredentials());
                if(agentBuildLabel == null || agentBuildLabel.equalsIgnoreCase("1.0.0")){
                    AgentPatcher.PATCHER_LOGGER.log(Level.SEVERE, "Version returned as {0}. Version Task failed to fetch new version of Connectivity Agent on OIC. ", agentBuildLabel);
                    AgentPatcher.PATCHER_LOGGER.log(Level.SEVERE,"See OIC logs for additional details regarding the error. Subsequent attempt to fetch version info will be scheduled after a specified interval. ");
                    return;
                }
                // env[1] is replaced by the label from the separate agent call, while env[0]
                // becomes the patcher's new version.
                env[1]= agentBuildLabel;

                String nbuild = env[1];
                AgentPatcher.setNewVersion(env[0]);
    
                String obuild = AgentPatcherUtils.readLocalBuildLabel();
                previous_version = obuild;
                new_version = nbuild;

                if (nbuild != null && obuild != null) {
                    if (nbuild.length() != 16)
                        obuild = obuild.substring(0, obuild.lastIndexOf("."));
                }

                AgentPatcher.PATCHER_LOGGER.log(Level.INFO,AgentPatcher.PATCHER_LOGGER_PREFIX + "Current installed build label of Connectivity Agent {0}",obuild);
                AgentPatcher.PATCHER_LOGGER.log(Level.INFO,AgentPatcher.PATCHER_LOGGER_PREFIX + "Build label of Connectivity Agent on OIC {0}",nbuild);

                // Dots are stripped and the digits compared as longs, e.g. 1.2.4 gives 124 against
                // 123 from 1.2.3, so a download starts; non-numeric text throws
                // NumberFormatException and takes the alert path.
                if (Long.parseLong(nbuild.replace(".", ""))  > Long.parseLong(obuild.replace(".", "")))
                     isDownload = true;
            
            } catch (Exception e) {
                AgentPatcher.PATCHER_LOGGER.log(Level.SEVERE, "Version Task failed.", e);
                AgentPatcherUtils.logFailureAlert("Agent upgrade Version Task failed",  
                                                    AlertType.FAILURE, AlertLevel.MEDIUM, 
                                                    "Perform manual upgrade, if this issue persist for longer time", e); 
                return;
            }
            
            if (isDownload) {
                AgentPatcher.PATCHER_LOGGER.log(Level.INFO,AgentPatcher.PATCHER_LOGGER_PREFIX + "A newer version of Connectivity Agent found. Initiating automatic download of newer artifacts.");
                AgentPatcher.patcherSchedulerManager.createDownloadTaskScheduler().start();
            }
            else {
                AgentPatcher.PATCHER_LOGGER.log(Level.INFO,AgentPatcher.PATCHER_LOGGER_PREFIX + "Connectivity Agent is up-to-date. No further action required.");
            }
    }

   private String[] getOICEnvironmentDetails(Map credentials) {
        return RESTCallsToICS.getOICEnvironmentDetails(credentials);

   }

}
