// Stand-in for the vendor widget library's toast helper: a short framework toast.
package toast;

import android.widget.Toast;

import com.transsion.calculator.CalculatorApp;

public class ToastUtils {
    public static void showToast(int messageId) {
        Toast.makeText(CalculatorApp.getAppContext(), messageId, Toast.LENGTH_SHORT).show();
    }
}
