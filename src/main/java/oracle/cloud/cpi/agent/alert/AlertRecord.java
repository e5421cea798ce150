/*
 * Holds one alert's fields, all set once through the toAlertRecord factory, with the source id as
 * the only value that can change afterwards. toString joins every field into one line, and that
 * line is the text JDKLoggerAlerter writes, so changing its format changes the logged alert.
 */
package oracle.cloud.cpi.agent.alert;

import java.util.Map;
import java.util.Optional;

/**
 * An alert: what happened, its type and level, what the user should do, and its details.
 */
public class AlertRecord {
    private final String description;
    private final AlertType type;
    private final AlertLevel level;
    private final String action;
    private final Map<String, String> details;
    /**
     * Starts empty, so toString prints "sourceId=" with nothing after it until setSourceId
     * supplies a value.
     */
    private Optional<String> sourceId = Optional.empty();

    private AlertRecord(String description, AlertType type, AlertLevel level, String action,
                        Map<String, String> details) {
        this.description = description;
        this.type = type;
        this.level = level;
        this.action = action;
        this.details = details;
    }

    /**
     * The details map is stored as passed, not copied, so later changes the caller makes to it
     * show up in toString.
     */
    public static AlertRecord toAlertRecord(String description, AlertType type, AlertLevel level, String action,
                                            Map<String, String> details) {
        return new AlertRecord(description, type, level, action, details);
    }

    public void setSourceId(Optional<String> sourceId) {
        this.sourceId = sourceId;
    }

    @Override
    public String toString() {
        return "description=" + description + ", type=" + type + ", level=" + level + ", action=" + action
                + ", details=" + details + ", sourceId=" + sourceId.orElse("");
    }
}
