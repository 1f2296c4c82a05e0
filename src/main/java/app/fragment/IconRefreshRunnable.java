/*
 * Runnable that calls ServiceHelper.resetServiceIcon when it is run.
 */
package app.fragment;

import app.tracking.notify.ServiceHelper;

class IconRefreshRunnable implements Runnable
{
    @Override
    public void run()
    {
        ServiceHelper.resetServiceIcon();
    }
}
