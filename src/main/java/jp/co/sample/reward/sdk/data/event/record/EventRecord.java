package jp.co.sample.reward.sdk.data.event.record;

import jp.co.sample.reward.sdk.core.state.ConnectionState;

/**
 * One queued action: its row id, the achievement claim id, when it was recorded, and the
 * connection state the host's answer to it gave (OFFLINE until sent).
 */
public class EventRecord {
    private final long id;
    private final String achievementClaimId;
    private final String recordedAt;
    private ConnectionState connectionState = ConnectionState.OFFLINE;

    public EventRecord(long id, String achievementClaimId, String recordedAt) {
        this.id = id;
        this.achievementClaimId = achievementClaimId;
        this.recordedAt = recordedAt;
    }

    public long getId() {
        return id;
    }

    public String getAchievementClaimId() {
        return achievementClaimId;
    }

    public String getRecordedAt() {
        return recordedAt;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }
}
