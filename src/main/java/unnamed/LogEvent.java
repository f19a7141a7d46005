/*
 * An immutable value holder for one log event with seven fields, whose equals, hashCode and
 * toString cover all of them. Equality and hashing read the byte array by content through Arrays.
 * Two nullable fields compare equal when both are null.
 */
package unnamed;

import java.util.Arrays;

public final class LogEvent extends LogEventBase {
    public final long eventTimeMs;
    public final Integer eventCode;
    public final long eventUptimeMs;
    /**
     * The array reference is stored as given, so a caller that mutates it afterwards changes this
     * event's equality and hash.
     */
    public final byte[] sourceExtension;
    public final String sourceExtensionJsonProto3;
    public final long timezoneOffsetSeconds;
    public final NetworkConnectionInfo networkConnectionInfo;

    public LogEvent(long eventTimeMs, Integer eventCode, long eventUptimeMs, byte[] sourceExtension, String sourceExtensionJsonProto3, long timezoneOffsetSeconds, NetworkConnectionInfo networkConnectionInfo) {
        this.eventTimeMs = eventTimeMs;
        this.eventCode = eventCode;
        this.eventUptimeMs = eventUptimeMs;
        this.sourceExtension = sourceExtension;
        this.sourceExtensionJsonProto3 = sourceExtensionJsonProto3;
        this.timezoneOffsetSeconds = timezoneOffsetSeconds;
        this.networkConnectionInfo = networkConnectionInfo;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof LogEventBase) {
            LogEvent other = (LogEvent) obj;
            if (this.eventTimeMs == other.eventTimeMs && (this.eventCode != null ? this.eventCode.equals(other.eventCode) : other.eventCode == null) && this.eventUptimeMs == other.eventUptimeMs) {
                if (Arrays.equals(this.sourceExtension, other.sourceExtension) && (this.sourceExtensionJsonProto3 != null ? this.sourceExtensionJsonProto3.equals(other.sourceExtensionJsonProto3) : other.sourceExtensionJsonProto3 == null) && this.timezoneOffsetSeconds == other.timezoneOffsetSeconds) {
                    return this.networkConnectionInfo != null ? this.networkConnectionInfo.equals(other.networkConnectionInfo) : other.networkConnectionInfo == null;
                }
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Each long is folded to an int by XORing its high and low halves. An eventTimeMs of 2^32
        // + 5 gives 5 ^ 1 = 4, which is then XORed with 1000003.
        int hash = ((int) (this.eventTimeMs ^ (this.eventTimeMs >>> 32))) ^ 1000003;
        // Each later step multiplies the running hash by 1000003 before XORing in the next field's
        // hash, so field order changes the result. Null fields contribute 0.
        hash = (hash * 1000003) ^ (this.eventCode == null ? 0 : this.eventCode.hashCode());
        hash = ((hash * 1000003) ^ ((int) (this.eventUptimeMs ^ (this.eventUptimeMs >>> 32)))) * 1000003;
        hash = (((hash ^ Arrays.hashCode(this.sourceExtension)) * 1000003) ^ (this.sourceExtensionJsonProto3 == null ? 0 : this.sourceExtensionJsonProto3.hashCode())) * 1000003;
        hash = (hash ^ ((int) (this.timezoneOffsetSeconds ^ (this.timezoneOffsetSeconds >>> 32)))) * 1000003;
        return hash ^ (this.networkConnectionInfo != null ? this.networkConnectionInfo.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // sourceExtension is printed element by element through Arrays.toString, not as an array
        // reference.
        return "LogEvent{eventTimeMs=" + this.eventTimeMs + ", eventCode=" + this.eventCode + ", eventUptimeMs=" + this.eventUptimeMs + ", sourceExtension=" + Arrays.toString(this.sourceExtension) + ", sourceExtensionJsonProto3=" + this.sourceExtensionJsonProto3 + ", timezoneOffsetSeconds=" + this.timezoneOffsetSeconds + ", networkConnectionInfo=" + this.networkConnectionInfo + "}";
    }
}
