/*
 * Stand-in for the Vserv ad SDK's VservManager (an ad service, not rebuilt here).
 * It shows no ad: showAtStart() hands straight over to the game, as the SDK does
 * once its start ad is closed, and showAtEnd() ends the MIDlet, as the SDK does
 * after its exit ad. Only the members that CMain calls are present.
 */
package BelvoLor;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager
{
    public static boolean startMainApp = false;

    MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config)
    {
        this.midlet = midlet;
    }

    public void showAtStart()
    {
        startMainApp = true;
        ((CMain)midlet).constructorMainApp();
    }

    public void showAtEnd()
    {
        midlet.notifyDestroyed();
    }
}
