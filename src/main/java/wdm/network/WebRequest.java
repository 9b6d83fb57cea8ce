/*
 * Abstract runnable request whose subclasses implement open(); run() does nothing here.
 */
package wdm.network;

public abstract class WebRequest implements Runnable {

    protected abstract boolean open();

    public void run() {
    }
}
