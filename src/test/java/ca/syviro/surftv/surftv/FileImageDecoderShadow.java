/*
 * Registers with Robolectric as a shadow of ImageDecoder. Its single implementation turns a file
 * descriptor into a stream and hands it to the stream-based factory that ShadowImageDecoder
 * provides.
 */
package ca.syviro.surftv.surftv;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

/**
 * Robolectric's image decoder lacks the file-descriptor entry that Android 12 and later use for
 * file URIs (the guide's logos go through ImageView.setImageURI); this reads the file as a stream.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class FileImageDecoderShadow extends ShadowImageDecoder {

    @Implementation(minSdk = 31)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
        // The stream reads from the descriptor's current position. The 8192-byte array is the
        // scratch buffer for that read.
        return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[8192], src);
    }
}
