// Stand-in for the PLM platform: a relationship as the navigation model hands it to the UI.
package com.lanvebex.platform.model.itf.nav;

public interface INavBusConnection {
}
