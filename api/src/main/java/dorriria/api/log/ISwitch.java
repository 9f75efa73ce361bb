/*
 * An on/off flag, read with isOn.
 */
package dorriria.api.log;

public interface ISwitch {

	boolean isOn();

}
