// Stands in for the androidx data binding runtime's DataBindingUtil: inflates a layout and asks the
// mappers for the binding of its root.
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {
    private static final DataBinderMapper MAPPER = new DataBinderMapperImpl();

    /** No default component is ever set, so there is none. */
    public static DataBindingComponent getDefaultComponent() {
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
            boolean attachToParent, DataBindingComponent bindingComponent) {
        View root = inflater.inflate(layoutId, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        T binding = (T) MAPPER.getDataBinder(bindingComponent, root, layoutId);
        if (binding != null) {
            binding.executeBindings();
        }
        return binding;
    }
}
