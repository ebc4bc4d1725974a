// Stand-in for the PLM platform: a business object as the navigation model hands it to the UI.
package com.lanvebex.platform.model.itf.nav;

public interface INavBusObject {
}
