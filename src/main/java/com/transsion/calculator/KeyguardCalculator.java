/*
 * Runs the calculator over the lock screen and hands off to other screens once the keyguard is out
 * of the way. onCreate sets the shared inKeyguardMode flag and registers a receiver that finishes
 * the activity when the screen turns off or system dialogs close. onDestroy clears the flag and
 * unregisters the receiver. The scientific button and the currency, unit-converter and history
 * icons start their target directly when the device is unlocked. Otherwise they ask
 * KeyguardManager to dismiss the keyguard and start only in the success callback. Each start
 * method sets isClickBack to false, and onDestroy calls restoreSavedExpression only when it is
 * still true.
 */
package com.transsion.calculator;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.transsion.calculator.converter.UnitConverterActivity;
import com.transsion.calculator.currency.CurrencyActivity;

public class KeyguardCalculator extends Calculator {
    private ImageView invokeImageView;
    /**
     * True unless this activity is leaving by launching another screen. onDestroy checks it and
     * resets it.
     */
    private boolean isClickBack = true;
    private KeyguardManager keyguardManager;
    private final String logTag = "KeyguardCalculator";
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            action.hashCode();
            // Either broadcast ends the lock-screen session.
            if (action.equals("android.intent.action.SCREEN_OFF") || action.equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
                KeyguardCalculator.this.finish();
            }
        }
    };

    private void setupExtras() {
    }

    /**
     * Passes an orientation overlay extra in the launch options: -1 when screenMode is 2 or 3, and
     * 12 otherwise. NEW_TASK with CLEAR_TASK makes the target the root of a fresh task. This
     * method does not finish the current activity.
     */
    private void startCurrencyActivity() {
        this.isClickBack = false;
        Intent intent = new Intent(this, CurrencyActivity.class);
        Bundle bundle = new Bundle();
        int mode = this.screenMode;
        bundle.putInt("tran:activity.orientation.overlay", (mode == 2 || mode == 3) ? -1 : 12);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent, bundle);
    }

    /**
     * Same launch as startCurrencyActivity, but for the unit converter.
     */
    private void startUnitConverterActivity() {
        this.isClickBack = false;
        Intent intent = new Intent(this, UnitConverterActivity.class);
        Bundle bundle = new Bundle();
        int mode = this.screenMode;
        bundle.putInt("tran:activity.orientation.overlay", (mode == 2 || mode == 3) ? -1 : 12);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent, bundle);
    }

    /**
     * Clears inKeyguardMode, then reopens the regular Calculator with the KeyguardHistory extra.
     * The callers finish this activity afterwards.
     */
    private void startHistoryActivity() {
        this.isClickBack = false;
        Calculator.inKeyguardMode = false;
        Intent intent = new Intent(this, Calculator.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("KeyguardHistory", true);
        startActivity(intent);
    }

    /**
     * Works like startHistoryActivity, but with the KeyguardScientific extra.
     */
    private void startScientificActivity() {
        this.isClickBack = false;
        Calculator.inKeyguardMode = false;
        Intent intent = new Intent(this, Calculator.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("KeyguardScientific", true);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onButtonClick(View view) {
        // Only op_ori_vert is intercepted. Every other button falls through to the parent's
        // handler.
        if (view.getId() == R.id.op_ori_vert) {
            Log.d(this.logTag, "onButtonClick");
            if (!this.keyguardManager.isKeyguardLocked()) {
                startScientificActivity();
                finish();
                return;
            }
            // If dismissal fails or is cancelled, onDismissSucceeded does not run, so nothing
            // starts and this activity stays open.
            this.keyguardManager.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                @Override
                public void onDismissSucceeded() {
                    super.onDismissSucceeded();
                    KeyguardCalculator.this.startScientificActivity();
                    KeyguardCalculator.this.finish();
                }
            });
            return;
        }
        super.onButtonClick(view);
    }

    @Override
    public void onClick(View view) {
        KeyguardManager keyguardManager;
        KeyguardManager.KeyguardDismissCallback keyguardDismissCallback;
        // Each branch either starts its target and returns, or fills keyguardManager and
        // keyguardDismissCallback for the single request at the end.
        if (view.getId() == R.id.img_currency) {
            if (!this.keyguardManager.isKeyguardLocked()) {
                startCurrencyActivity();
                return;
            } else {
                keyguardManager = this.keyguardManager;
                keyguardDismissCallback = new KeyguardManager.KeyguardDismissCallback() {
                    @Override
                    public void onDismissSucceeded() {
                        super.onDismissSucceeded();
                        KeyguardCalculator.this.startCurrencyActivity();
                    }
                };
            }
        } else if (view.getId() == R.id.img_unitconvert) {
            if (!this.keyguardManager.isKeyguardLocked()) {
                startUnitConverterActivity();
                return;
            } else {
                keyguardManager = this.keyguardManager;
                keyguardDismissCallback = new KeyguardManager.KeyguardDismissCallback() {
                    @Override
                    public void onDismissSucceeded() {
                        super.onDismissSucceeded();
                        KeyguardCalculator.this.startUnitConverterActivity();
                    }
                };
            }
        } else if (view.getId() == R.id.img_history) {
            if (!this.keyguardManager.isKeyguardLocked()) {
                startHistoryActivity();
                finish();
                return;
            } else {
                keyguardManager = this.keyguardManager;
                keyguardDismissCallback = new KeyguardManager.KeyguardDismissCallback() {
                    @Override
                    public void onDismissSucceeded() {
                        super.onDismissSucceeded();
                        KeyguardCalculator.this.startHistoryActivity();
                        KeyguardCalculator.this.finish();
                    }
                };
            }
        } else {
            // Other views go to the parent and skip the dismissal request.
            super.onClick(view);
            return;
        }
        keyguardManager.requestDismissKeyguard(this, keyguardDismissCallback);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The invoke icon stays hidden here, including after rotation.
        this.invokeImageView.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The flag and the keyguard manager are set before super.onCreate, so they already hold
        // values while the parent sets up.
        inKeyguardMode = true;
        this.keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        super.onCreate(bundle);
        // Looked up after super.onCreate, which must have set the layout. onResume and
        // onConfigurationChanged hide it.
        this.invokeImageView = findViewById(R.id.img_invoke_thunderwindow);
        setupExtras();
        // Close the calculator when the screen turns off or system dialogs are dismissed
        IntentFilter intentFilter = new IntentFilter("android.intent.action.SCREEN_OFF");
        intentFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        // From API 33 on, the receiver is registered with an explicit export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(this.screenOffReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(this.screenOffReceiver, intentFilter);
        }
    }

    @Override
    protected void onDestroy() {
        inKeyguardMode = false;
        // Matches the registration in onCreate. Unregistering a receiver that was never registered
        // throws.
        unregisterReceiver(this.screenOffReceiver);
        super.onDestroy();
        Log.d(this.logTag, "onDestroy, isClickBack = " + this.isClickBack);
        // Leaving without starting another screen restores the saved expression. Otherwise the
        // flag goes back to its default for the next instance.
        if (this.isClickBack) {
            restoreSavedExpression();
        } else {
            this.isClickBack = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hidden on every resume, as well as after configuration changes.
        this.invokeImageView.setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(this.logTag, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
