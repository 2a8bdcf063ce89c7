package ixrerex.liveness

import android.graphics.Rect
import com.ixrerex.commons.camera.ImageData

/**
 * A saved liveness frame with the face area that it was taken for.
 */
class ExtractedFrame(val imageData: ImageData, val area: FaceArea)

/**
 * The face found in a frame, in preview pixels; [rect] is null when no face was found.
 */
class FaceArea(val rect: Rect?)
