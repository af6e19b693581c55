/* Stand-in for the Mindbox SDK's push provider type (see cloud/mindbox/mobile_sdk/Mindbox.java). */
package cloud.mindbox.mobile_sdk.pushes;

public interface MindboxPushService {
}
