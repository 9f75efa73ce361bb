package dorriria.api;

/**
 * The running build as plug-ins see it (implemented by the core's DorriRia).
 */
public interface IEBuild {

}
