// Stand-in for the mirevel engine: marks an endpoint.
package mirevel.engine.endpoint;

public interface IEndPoint {
}
