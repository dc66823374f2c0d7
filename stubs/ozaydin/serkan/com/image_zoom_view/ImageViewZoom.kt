// Stand-in for ImageViewZoom (a zoomable image view library, not served here): a plain image
// view that layouts can inflate; no zooming.
package ozaydin.serkan.com.image_zoom_view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class ImageViewZoom @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr)
