package device;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

/**
 * Takes the place of Robolectric's own shadow of SigningInfo, which keeps signers of its own and
 * so hides those that the device's package parser collected: with this, SigningInfo answers from
 * the parsed signing details, as on a device.
 */
@Implements(SigningInfo.class)
public class RealSigningInfo {
}
