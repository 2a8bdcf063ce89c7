/*
 * Checks FaceCredential.isAvailable against a Controller built for each case, holding a scan-data
 * model with the credentials, a token model and, when asked, the face plug-in. Cameras come from
 * Robolectric's CameraManager shadow with a set lens facing. Onboarding turns available once a
 * front camera is added. Authentication changes one input at a time from a passing case, and is
 * also refused once a second, onboarding-only credential joins the scan data.
 */
package ixrerex.core

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import com.ixrerex.core.Controller
import com.ixrerex.core.models.JallelorTokenModel
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class FaceCredentialTest {
    private val context = RuntimeEnvironment.getApplication()
    private val cameras = shadowOf(context.getSystemService(CameraManager::class.java))

    /**
     * Each camera gets only its lens facing set.
     */
    private fun addCamera(id: String, lensFacing: Int) = cameras.addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics().also {
        shadowOf(it).set(CameraCharacteristics.LENS_FACING, lensFacing)
    })

    /**
     * One liveness type and no further entries; only the capabilities vary.
     */
    private fun credential(vararg capabilities: Capability) = FaceCredential("face", capabilities.toList(), listOf(LivenessType.LIVENESS), emptyList())

    // A session offering only [credential], with the face [token] and, if [plugin], the face plug-in.
    private fun controller(credential: FaceCredential, token: String, plugin: Boolean) = Controller(context).apply {
        dataManager.put(ScanDataModel::class.java, ScanDataModel(listOf(credential)))
        dataManager.put(JallelorTokenModel::class.java, JallelorTokenModel(token))
        // The plug-in is registered with a plain object.
        if (plugin) pluginRegistry.register(PluginType.FACE_JALLELOR, Any())
    }

    @Test
    fun availableOnlyWithAFrontCamera() {
        val onboarding = credential(Capability.ONBOARDING)
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK)
        // A back camera alone is not enough.
        assertFalse(onboarding.isAvailable(controller(onboarding, "", plugin = false)))
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT)
        // Cameras accumulate in the shadow, so this check sees both the back and the front one.
        assertTrue(onboarding.isAvailable(controller(onboarding, "", plugin = false)))
    }

    @Test
    fun authenticationNeedsTheFaceTokenAndPlugin() {
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT)
        val authentication = credential(Capability.ONBOARDING, Capability.AUTHENTICATION)
        // The passing case: front camera, token and plug-in; the next two lines change the token,
        // then the plug-in.
        assertTrue(authentication.isAvailable(controller(authentication, "token", plugin = true)))
        assertFalse(authentication.isAvailable(controller(authentication, "", plugin = true)))
        assertFalse(authentication.isAvailable(controller(authentication, "token", plugin = false)))
        val twoCredentials = controller(authentication, "token", plugin = true)
        // Putting a new ScanDataModel replaces the one the controller was built with.
        twoCredentials.dataManager.put(ScanDataModel::class.java, ScanDataModel(listOf(authentication, credential(Capability.ONBOARDING))))
        assertFalse(authentication.isAvailable(twoCredentials))
    }
}
