package examples

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import com.ixrerex.core.Controller
import com.ixrerex.core.credentials.RequiredPart
import com.ixrerex.core.models.JallelorTokenModel
import com.ixrerex.sdk.enums.IxrerexCredentialPart
import ixrerex.core.Capability
import ixrerex.core.FaceCredential
import ixrerex.core.LivenessType
import ixrerex.core.PluginType
import ixrerex.core.ScanDataModel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/**
 * Does the SDK core's part for the face credential: a session offering one face credential for
 * authentication, with its face token and the face plug-in registered, asks whether the credential
 * is available on a phone with a front camera and on one with only a back camera.
 */
@RunWith(RobolectricTestRunner::class)
class FaceCredentialExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val credential = FaceCredential(
            "face", listOf(Capability.AUTHENTICATION), listOf(LivenessType.LIVENESS),
            listOf(RequiredPart(IxrerexCredentialPart.FACE))
        )
        val controller = Controller(context)
        // The session offers just this one credential.
        controller.dataManager.put(ScanDataModel::class.java, ScanDataModel(listOf(credential)))
        controller.dataManager.put(JallelorTokenModel::class.java, JallelorTokenModel("face-token"))
        // The registry gets an entry for FACE_JALLELOR; the registered object is a plain Any.
        controller.pluginRegistry.register(PluginType.FACE_JALLELOR, Any())

        val cameras = shadowOf(context.getSystemService(CameraManager::class.java))
        // Ids "0" and "1"; removing "1" later leaves only the back-facing camera.
        cameras.addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK))
        cameras.addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT))
        println("back and front camera: available = ${credential.isAvailable(controller)}")

        // The same controller and credential are asked again, so only the set of cameras differs
        // between the two answers.
        cameras.removeCamera("1")
        println("back camera only: available = ${credential.isAvailable(controller)}")
    }

    /**
     * The characteristics carry only LENS_FACING.
     */
    private fun camera(lensFacing: Int) = ShadowCameraCharacteristics.newCameraCharacteristics().also {
        shadowOf(it).set(CameraCharacteristics.LENS_FACING, lensFacing)
    }
}
