package ixrerex.core

import com.ixrerex.commons.camera.DefaultCameraManager
import com.ixrerex.core.Controller
import com.ixrerex.core.credentials.RequiredPart
import com.ixrerex.core.models.JallelorTokenModel
import com.ixrerex.sdk.credentials.IxrerexCredentialCategory

class FaceCredential(
    id: String,
    capabilities: List<Capability>,
    val livenessTypes: List<LivenessType>,
    requiredParts: List<RequiredPart>,
) : Credential(id, IxrerexCredentialCategory.FACE, capabilities, requiredParts) {

    /**
     * Returns true when there is a front camera and, for a credential that supports
     * authentication, every jalleLor precondition holds.
     */
    override fun isAvailable(controller: Controller): Boolean {
        val scanDataModel = controller.dataManager.get(ScanDataModel::class.java)
        val jallelorTokenModel = controller.dataManager.get(JallelorTokenModel::class.java)
        // The jalleLor preconditions are exactly one credential in the scan data, a non-empty token,
        // and the jalleLor plugin being registered.
        return DefaultCameraManager.hasFrontFacingCamera(controller.context)
                && !(capabilities.contains(Capability.AUTHENTICATION)
                && (scanDataModel.credentials.size != 1 || jallelorTokenModel.isEmpty() || !controller.pluginRegistry.hasPlugin(PluginType.FACE_JALLELOR)))
    }
}
