package unnamed;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.StaticLayout;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import com.velrino.VPN.R;
import com.google.android.material.animation.AnimatableView;
import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.canvas.CanvasCompat;
import com.google.android.material.carousel.MaskableFrameLayout;
import com.google.android.material.internal.StaticLayoutBuilderConfigurer;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;

import org.apache.commons.io.function.IOConsumer;
import org.apache.commons.io.input.ProxyInputStream;
import org.apache.commons.io.output.ProxyOutputStream;
import org.apache.commons.io.output.ProxyWriter;

/**
 * One object serves several callback interfaces. target must match the interface in use, and mode
 * matters only for accept and run(Canvas).
 */
public final class ViewCallbacks
implements OnApplyWindowInsetsListener,
AccessibilityViewCommand,
InputConnectionCompat.OnCommitContentListener,
CanvasCompat.CanvasOperation,
MaterialShapeDrawable.OnCornerSizeChangeListener,
IOConsumer,
AnimatableView.Listener,
StaticLayoutBuilderConfigurer {
    public final int mode;
    public final Object target;

    public ViewCallbacks(int n, Object object) {
        this.mode = n;
        this.target = object;
    }

    @Override
    public void accept(Object object) throws IOException {
        // Mode 6 wraps a ProxyInputStream, mode 7 a ProxyOutputStream, and any other mode a
        // ProxyWriter.
        switch (this.mode) {
            default: {
                ProxyWriter.a((ProxyWriter)this.target, (IOException)object);
                return;
            }
            case 7: {
                ProxyOutputStream.a((ProxyOutputStream)this.target, (IOException)object);
                return;
            }
            case 6: 
        }
        ProxyInputStream.a((ProxyInputStream)this.target, (IOException)object);
    }

    @Override
    public void configure(StaticLayout.Builder builder) {
        TextInputLayout.b((TextInputLayout)this.target, builder);
    }

    @Override
    public void onAnimationEnd() {
        ((Animator)this.target).start();
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        // The background is reset each time insets are applied.
        view.setBackgroundColor(ContextCompat.getColor((Activity)this.target, R.color.cp_light_grey));
        Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.ime());
        Insets insets2 = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
        // Sides and top follow the system bars. The bottom uses the keyboard inset while it is
        // above zero. For example, keyboard 800 and nav bar 48 give 800 of padding, and with the
        // keyboard hidden, 48.
        view.setPadding(insets2.left, insets2.top, insets2.right, insets.bottom > 0 ? insets.bottom : insets2.bottom);
        // The insets are returned unchanged, so child views still receive them.
        return windowInsetsCompat;
    }

    @Override
    public boolean onCommitContent(InputContentInfoCompat inputContentInfoCompat, int n, Bundle bundle) {
        return InputConnectionCompat.a((View)this.target, inputContentInfoCompat, n, bundle);
    }

    @Override
    public void onCornerSizeChange(float f) {
        MaterialButton.b((MaterialButton)this.target, f);
    }

    @Override
    public boolean perform(View view, AccessibilityViewCommand.CommandArguments commandArguments) {
        return BottomSheetDragHandleView.a((BottomSheetDragHandleView)this.target, view, commandArguments);
    }

    @Override
    public void run(Canvas canvas) {
        // Mode 3 draws through MaskableFrameLayout, and any other mode through NavigationView.
        switch (this.mode) {
            default: {
                NavigationView.a((NavigationView)this.target, canvas);
                return;
            }
            case 3: 
        }
        MaskableFrameLayout.b((MaskableFrameLayout)this.target, canvas);
    }
}
