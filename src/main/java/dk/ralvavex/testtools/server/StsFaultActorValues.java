/*
 * Holds five string constants that share the dk:sosi:sts prefix; the other four each append a
 * suffix to the base STS value.
 */
package dk.ralvavex.testtools.server;

public interface StsFaultActorValues {
    public static final String STS = "dk:sosi:sts";
    public static final String CVRRIDCPR = "dk:sosi:sts:cvrridcpr";
    public static final String UUIDCPR = "dk:sosi:sts:uuidcpr";
    public static final String AUTHORIZATION = "dk:sosi:sts:autorisation";
    public static final String SEAL = "dk:sosi:sts:seal";
}
