/* Stand-in for Mindbox's Firebase push provider (see cloud/mindbox/mobile_sdk/Mindbox.java). */
package cloud.mindbox.mindbox_firebase;

import cloud.mindbox.mobile_sdk.pushes.MindboxPushService;

public final class MindboxFirebase implements MindboxPushService {
    public static final MindboxFirebase INSTANCE = new MindboxFirebase();

    private MindboxFirebase() {}

    @Override
    public String toString() {
        return "Firebase";
    }
}
