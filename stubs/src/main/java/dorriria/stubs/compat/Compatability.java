// Stand-in for the public repository's compat.0_7 plug-in (the COMPAT system plug-in reading meta
// files of dorriria-version="0.7"). The 0.7 format is not known here: it reads them with the same
// elements as 0.8, so it needs no remapped api classes.
package dorriria.stubs.compat;

/**
 * Reads 0.7 meta files and build-plugin.xml files as the built-in 0.8 reader does.
 */
public class Compatability extends dorriria.compat_0_8.Compatability {
}
