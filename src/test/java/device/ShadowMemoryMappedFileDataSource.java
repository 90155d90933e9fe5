package device;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * The device's APK signature check reads the file through a memory map built on a JDK-internal
 * buffer class that Robolectric's class loader may not touch; this reads the same range of the
 * file with a FileChannel and feeds it to the digester, so APK signatures verify on the JVM.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
    @RealObject
    private Object realObject;

    @Implementation
    protected void feedIntoDataDigester(
            @ClassName("android.util.apk.DataDigester") Object digester, long offset, int size) throws IOException {
        FileDescriptor fd = ReflectionHelpers.getField(realObject, "mFd");
        long position = ReflectionHelpers.<Long>getField(realObject, "mFilePosition");
        ByteBuffer buffer = ByteBuffer.allocate(size);
        FileChannel channel = new FileInputStream(fd).getChannel();
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, position + offset + buffer.position()) < 0) {
                throw new IOException("unexpected end of file");
            }
        }
        buffer.flip();
        ReflectionHelpers.callInstanceMethod(digester, "consume",
                ReflectionHelpers.ClassParameter.from(ByteBuffer.class, buffer));
    }
}
