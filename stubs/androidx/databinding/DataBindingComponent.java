/*
 * What the data-binding compiler would generate (no such compiler runs here): the binding
 * component interface, empty as the library declares no component-scoped adapters.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
