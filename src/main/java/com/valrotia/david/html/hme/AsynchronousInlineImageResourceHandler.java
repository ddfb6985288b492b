/*
 * Asynchronous variant of the blocking inline-image handler that also receives HME events itself.
 * Each replacement resource goes onto the view the handler was built for, and finishedWithResource
 * detaches the handler from the resource named by an event.
 */
package com.valrotia.david.html.hme;

import com.valrotia.david.html.HTMLImageChunk;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.HmeEvent;
import com.tivo.hme.sdk.IHmeEventHandler;
import com.tivo.hme.sdk.Resource;
import com.tivo.hme.sdk.StreamResource;

import java.net.URL;

final class AsynchronousInlineImageResourceHandler extends BlockingInlineImageResourceHandler implements IHmeEventHandler {
	
	AsynchronousInlineImageResourceHandler(HTMLBreakdown breakdown, HTMLImageChunk chunk, BView view, URL src) {
		super(breakdown, chunk, view, src);
	}
	
	// override the replacer to set the resource
    protected void applyNewResource(Resource newResource) {
        // The URI is logged only for a stream resource that has one; any other value, including
        // null, is logged through its string form.
        if ( newResource != null && newResource instanceof StreamResource && ((StreamResource)newResource).getURI() != null ) {
            WebBrowserApp.debugOut("replacing resource with " + ((StreamResource)newResource).getURI());
        }
        else {
           WebBrowserApp.debugOut("replacing resource with " + newResource);
        }
        _view.setResource(newResource, 16657);
    }
    
    protected void finishedWithResource(HmeEvent event) {
        WebBrowserApp.debugOut("finished with resource, removing handler of " + event.getID());
        // The event carries only an ID, so the resource is looked up through the application; if
        // the lookup returns null there is nothing to detach from.
        Resource res = _view.getBApp().getResource(event.getID());
        if ( res != null )
            res.removeHandler(this);
    }

}
