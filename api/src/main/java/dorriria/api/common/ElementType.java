/*
 * The two kinds of element, module and product.
 */
package dorriria.api.common;

public enum ElementType {
	module, product
}
