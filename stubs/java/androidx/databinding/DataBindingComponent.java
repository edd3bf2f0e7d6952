// Stands in for the androidx data binding runtime's DataBindingComponent: the per-binding component that
// binding adapters would take their instances from (the app's layouts use none).
package androidx.databinding;

public interface DataBindingComponent {
}
