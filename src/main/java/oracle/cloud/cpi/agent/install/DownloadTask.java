/*
 * Makes one attempt to download the newer agent zip. It takes the MD5 of the local
 * oic_connectivity_agent.zip and compares it, ignoring case, with the checksum the download
 * returned. On a match it starts the upgrade scheduler. Exceptions are retried through the
 * download scheduler 30 seconds later, up to 20 consecutive times, and then a failure alert is
 * raised. The static counter carries the consecutive failure count across the fresh task instances
 * that each retry creates.
 */
package oracle.cloud.cpi.agent.install;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import oracle.cloud.cpi.agent.alert.AlertLevel;
import oracle.cloud.cpi.agent.alert.AlertType;

class DownloadTask implements Runnable {

	/**
	 * Shared by every instance, because each retry schedules a new DownloadTask. It is reset after
	 * any run that throws nothing, including a checksum mismatch.
	 */
	private static AtomicInteger counter = new AtomicInteger();

	public DownloadTask() {

	}

	@Override
	public void run() {

		AgentPatcher.PATCHER_LOGGER.log(Level.INFO,
				AgentPatcher.PATCHER_LOGGER_PREFIX + "Started Connectivity Agent download...");
		try {
			String oic_md5 = downloadAgentZip();
			// The local checksum is taken over oic_connectivity_agent.zip in the working
			// directory.
			String local_md5 = calculateMD5Checksum("oic_connectivity_agent.zip");
			AgentPatcher.PATCHER_LOGGER.log(
					Level.INFO, AgentPatcher.PATCHER_LOGGER_PREFIX
							+ "Newer version of Connectivity Agent downloaded successfully {0}.",
					local_md5);

			// A mismatch is not counted as a failure, and this task schedules no retry for it.
			if (compareMD5Checksum(local_md5, oic_md5)) {
				AgentPatcher.PATCHER_LOGGER.log(Level.INFO,
						AgentPatcher.PATCHER_LOGGER_PREFIX
								+ "Verified newly downloaded artifacts. Initiating upgrade procedure...");

				// download successful, delegate upgrade to UpgradeTask
				AgentPatcher.patcherSchedulerManager.createUpgradeTaskScheduler().start();
			} else {
				AgentPatcher.PATCHER_LOGGER.log(Level.WARNING, AgentPatcher.PATCHER_LOGGER_PREFIX
						+ "Unable to verify newly downloaded artifacts. Checksum verification failed.");
				AgentPatcher.PATCHER_LOGGER.log(Level.WARNING, AgentPatcher.PATCHER_LOGGER_PREFIX
						+ "Download, as well as subsequent upgrade, will be re-tried again after a specified interval.");
			}
			counter.set(0);
		} catch (Exception e) {
			// Trace: failures 1 through 20 each log and schedule a fresh task 30 seconds later.
			// The 21st raises a MEDIUM alert and resets the count to 0, and this task schedules
			// nothing more.
			int val = counter.incrementAndGet();
			if (val <= 20) {
				AgentPatcher.PATCHER_LOGGER.log(Level.SEVERE, "Download Task failed. Resubmitting...", e);
				AgentPatcher.patcherSchedulerManager.getDownloadTaskScheduler().scheduleNextTask(null);
			} else {
				AgentPatcherUtils.logFailureAlert("Agent upgrade Download Task failed", AlertType.FAILURE,
						AlertLevel.MEDIUM, "Perform manual upgrade, if this issue persist for longer time", e);

				AgentPatcher.PATCHER_LOGGER.log(Level.SEVERE, "Download Task failed for {0} consecutive retries.", val);
				AgentPatcher.PATCHER_LOGGER.log(Level.SEVERE,
						"Download will again be retired during the next version check interval.");

				counter.set(0);
			}
		}
	}

	private String downloadAgentZip() {
		return RESTCallsToICS.downloadAgentZip(AgentPatcher.getOICCredentials());
	}

	/**
	 * Both exceptions are wrapped in RuntimeException, so run counts them as download failures.
	 */
	private String calculateMD5Checksum(String filename) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(Files.readAllBytes(Paths.get(filename)));

		} catch (NoSuchAlgorithmException e) {
			AgentPatcher.PATCHER_LOGGER.log(Level.INFO, AgentPatcher.PATCHER_LOGGER_PREFIX
					+ "Unable to calculate checksum of the downloaded Connectivity Agent artifacts due to ", e);
			throw new RuntimeException(e);
		} catch (IOException e) {
			AgentPatcher.PATCHER_LOGGER.log(Level.INFO, AgentPatcher.PATCHER_LOGGER_PREFIX
					+ "Unable to determine checksum of the downloaded Connectivity Agent artifacts due to", e);
			throw new RuntimeException(e);
		}

		byte[] digest = md.digest();
		String myChecksum = getHex(digest).toUpperCase();

		return myChecksum;
	}

	/**
	 * Masking before the shift avoids sign extension. For byte 0xA7 (-89), (b & 0xF0) >> 4 gives
	 * 10, which is 'A', and b & 0x0F gives 7, so the output is "A7".
	 */
	private String getHex(byte[] raw) {
		final String HEXES = "0123456789ABCDEF";
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw) {
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
		}
		return hex.toString();
	}

	/**
	 * A null local checksum yields false, and a null server checksum also compares false.
	 */
	private boolean compareMD5Checksum(String checksum, String oic_checksum) {
		return checksum != null ? checksum.equalsIgnoreCase(oic_checksum) : false;
	}
}
