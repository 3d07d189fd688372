// Stand-in for the mirevel engine: marks a lifecycle method.
package mirevel.annotations;

public @interface Start {
}
