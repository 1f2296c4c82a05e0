/*
 * A gate where await blocks while signaled is true, then sets it back to true so the next await
 * blocks again. signal clears the flag and wakes every waiter. waitFor just waits up to the given
 * time, ignoring the flag.
 */
package app.util2;

public class SignalGate {
	
	public boolean signaled = true;
	
	public void waitFor(long millis) {
		synchronized(this) {
			try {
				wait(millis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void await() {
		synchronized(this) {
			while (signaled) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}			
			}

			signaled = true;
		}
	}

	public void signal() {
		synchronized(this) {
			signaled = false;
			notifyAll();
		}
	}
}
