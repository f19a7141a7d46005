package unnamed;

import java.util.Arrays;

/**
 * Immutable value type. equals, hashCode and toString all cover the same seven fields, so a new
 * field must be added to all three.
 */
public final class LogEvent extends LogEventBase {
    public final long eventTimeMs;
    public final Integer eventCode;
    public final long eventUptimeMs;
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
        Integer num;
        String str;
        if (obj == this) {
            return true;
        }
        if (obj instanceof LogEventBase) {
            LogEventBase logEventBase = (LogEventBase) obj;
            LogEvent other = (LogEvent) logEventBase;
            if (this.eventTimeMs == other.eventTimeMs && ((num = this.eventCode) != null ? num.equals(other.eventCode) : other.eventCode == null) && this.eventUptimeMs == other.eventUptimeMs) {
                boolean isLogEvent = logEventBase instanceof LogEvent;
                // sourceExtension is compared by content, so equal bytes in separate arrays still
                // match. A null array matches only another null.
                if (Arrays.equals(this.sourceExtension, isLogEvent ? ((LogEvent) logEventBase).sourceExtension : other.sourceExtension) && ((str = this.sourceExtensionJsonProto3) != null ? str.equals(other.sourceExtensionJsonProto3) : other.sourceExtensionJsonProto3 == null) && this.timezoneOffsetSeconds == other.timezoneOffsetSeconds) {
                    NetworkConnectionInfo networkConnectionInfo = this.networkConnectionInfo;
                    return networkConnectionInfo != null ? networkConnectionInfo.equals(other.networkConnectionInfo) : other.networkConnectionInfo == null;
                }
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        long timeMs = this.eventTimeMs;
        // Each long is folded to an int by xoring its high and low halves, e.g. 0x1_00000002 folds
        // to 3, then mixed in with the multiplier 1000003.
        int i = ((int) (timeMs ^ (timeMs >>> 32))) ^ 1000003;
        Integer num = this.eventCode;
        int hashCode = (i * 1000003) ^ (num == null ? 0 : num.hashCode());
        long uptimeMs = this.eventUptimeMs;
        int hashCode2 = ((hashCode * 1000003) ^ ((int) (uptimeMs ^ (uptimeMs >>> 32)))) * 1000003;
        byte[] bytes = this.sourceExtension;
        // Arrays.hashCode hashes by content to agree with Arrays.equals in equals. Null fields add
        // 0.
        int hashCode3 = (((hashCode2 ^ Arrays.hashCode(bytes)) * 1000003) ^ (this.sourceExtensionJsonProto3 == null ? 0 : this.sourceExtensionJsonProto3.hashCode())) * 1000003;
        long offsetSeconds = this.timezoneOffsetSeconds;
        int i2 = (hashCode3 ^ ((int) (offsetSeconds ^ (offsetSeconds >>> 32)))) * 1000003;
        NetworkConnectionInfo networkConnectionInfo = this.networkConnectionInfo;
        return i2 ^ (networkConnectionInfo != null ? networkConnectionInfo.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // Prints the bytes as a decimal list, or "null" for a null array.
        String arrays = Arrays.toString(this.sourceExtension);
        String str = this.sourceExtensionJsonProto3;
        NetworkConnectionInfo networkConnectionInfo = this.networkConnectionInfo;
        return "LogEvent{eventTimeMs=" + this.eventTimeMs + ", eventCode=" + this.eventCode + ", eventUptimeMs=" + this.eventUptimeMs + ", sourceExtension=" + arrays + ", sourceExtensionJsonProto3=" + str + ", timezoneOffsetSeconds=" + this.timezoneOffsetSeconds + ", networkConnectionInfo=" + String.valueOf(networkConnectionInfo) + "}";
    }
}
