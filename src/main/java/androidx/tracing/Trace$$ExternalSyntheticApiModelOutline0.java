/*
 * Collects stateless static one-line helpers, mostly overloads named m, that build Android
 * platform objects, set an EditorInfo field, or forward to java.nio.file Path and Files calls. The
 * methods share no state and need no call order. The copy and walk helpers pass every failure
 * through sneakyThrow, so checked IOExceptions reach callers unchanged although neither method
 * declares them.
 */
package androidx.tracing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.media.session.MediaSessionManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import dalvik.system.DelegateLastClassLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.CopyOption;
import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.Set;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static Notification.DecoratedMediaCustomViewStyle m() {
        return new Notification.DecoratedMediaCustomViewStyle();
    }

    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static MediaSessionManager.RemoteUserInfo m(String str, int i, int i2) {
        return new MediaSessionManager.RemoteUserInfo(str, i, i2);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static BufferedReader m(Path path, Charset charset) throws IOException {
        return Files.newBufferedReader(path, charset);
    }

    public static FileSystemException m(String str) {
        return new FileSystemException(str);
    }

    /**
     * This cannot be another overload of m, because m(String) already exists with the same
     * parameter list.
     */
    public static FileSystemLoopException m_2(String str) {
        return new FileSystemLoopException(str);
    }

    public static void m_3() {
    }

    public static void m(EditorInfo editorInfo, String[] strArr) {
        // The caller's array is stored by reference, so later changes to it show up in the
        // EditorInfo.
        editorInfo.contentMimeTypes = strArr;
    }

    public static boolean m(Path path, Path path2) throws IOException {
        // Unlike equals, this may touch the file system, which is why it can throw IOException.
        return Files.isSameFile(path, path2);
    }

    public static Path m$1(Path path, Path path2) {
        return path.relativize(path2);
    }

    public static void m$1() {
    }

    public static void m$2() {
    }

    public static Path m(Path path, Path path2, CopyOption[] copyOptionArr) {
        Path copy;
        try {
            // Files.copy declares IOException, but catching Throwable lets this method omit a
            // throws clause.
            copy = Files.copy(path, path2, copyOptionArr);
            return copy;
        } catch (Throwable th) {
            // sneakyThrow never returns, so this throw only satisfies the compiler's reachability
            // check.
            throw sneakyThrow(th);
        }
    }

    public static Path m(Path path, Set set, int i, FileVisitor fileVisitor) {
        Path walkFileTree;
        try {
            // Failures are handled as in the copy helper: any throwable, checked or not, leaves
            // unwrapped.
            walkFileTree = Files.walkFileTree(path, set, i, fileVisitor);
            return walkFileTree;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public static BasicFileAttributes m(Path path, Class cls, LinkOption[] linkOptionArr) throws IOException {
        return Files.readAttributes(path, cls, linkOptionArr);
    }

    // Rethrows any throwable without the caller having to declare it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        // The cast to T is erased at runtime, so no ClassCastException occurs and the original
        // throwable propagates.
        throw (T) th;
    }
}
