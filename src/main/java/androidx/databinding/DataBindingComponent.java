package androidx.databinding;

/**
 * The app's binding component: its layouts use no binding adapters of their own, so it has no members.
 * The data-binding compiler writes this interface for an app; the runtime library expects it here.
 */
public interface DataBindingComponent {
}
