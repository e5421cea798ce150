/*
 * Keeps one scheduler of each kind for the patcher. The version scheduler exists from
 * construction, while the download and upgrade schedulers stay null until their create method
 * runs; each create method builds its scheduler on the first call and returns that same instance
 * afterwards, and the plain getters never create one.
 */
package oracle.cloud.cpi.agent.install;

class PatcherSchedulerManager {
    private VersionTaskScheduler versionTaskScheduler = new VersionTaskScheduler();
    private DownloadTaskScheduler downloadTaskScheduler;
    private UpgradeTaskScheduler upgradeTaskScheduler;

    public PatcherSchedulerManager() {
        super();
    }
    
    public VersionTaskScheduler getVersionTaskScheduler() {
        return versionTaskScheduler;
    }
    
    /**
     * Returns null until createDownloadTaskScheduler has run.
     */
    public DownloadTaskScheduler getDownloadTaskScheduler() {
        return downloadTaskScheduler;
    }
    
    public UpgradeTaskScheduler getUpgradeTaskScheduler() {
        return upgradeTaskScheduler;
    }

    public DownloadTaskScheduler createDownloadTaskScheduler() {
        if(null == downloadTaskScheduler) {
            downloadTaskScheduler = new DownloadTaskScheduler();
        }
        return downloadTaskScheduler;
    }

    public UpgradeTaskScheduler createUpgradeTaskScheduler() {
        if(null == upgradeTaskScheduler) {
            upgradeTaskScheduler = new UpgradeTaskScheduler();
        }
        return upgradeTaskScheduler;
    }

    public VersionTaskScheduler createVersionTaskScheduler() {
        if(null == versionTaskScheduler) {
            versionTaskScheduler = new VersionTaskScheduler();
        }
        return versionTaskScheduler;
    }
}
