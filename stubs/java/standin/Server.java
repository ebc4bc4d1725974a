// Stand-in for the PLM platform: the launcher. Loads the database and serves the folder REST
// application (Jersey on embedded Jetty) and the notification receiver on 127.0.0.1.
package standin;

import java.util.logging.Logger;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

import com.lanvebex.FolderRestServices.resource.FolderNGConfig;

public class Server {
	private static final Logger _log = Logger.getLogger(Server.class.getName());

	public static void main(String[] args) throws Exception {
		org.eclipse.jetty.server.Server server = start(Integer.getInteger("standin.port", 8080));
		_log.info("Listening on http://127.0.0.1:" + port(server) + "/resources/v1/FolderManagement/Folder");
		server.join();
	}

	/** Starts the server on port (0: a free one); see port(server). */
	public static org.eclipse.jetty.server.Server start(int port) throws Exception {
		Db.db();
		org.eclipse.jetty.server.Server server = new org.eclipse.jetty.server.Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		context.addServlet(new ServletHolder(new ServletContainer(ResourceConfig.forApplicationClass(FolderNGConfig.class))), "/resources/v1/FolderManagement/*");
		context.addServlet(new ServletHolder(new NotificationReceiver()), "/notifications/*");
		server.setHandler(context);
		server.start();
		return server;
	}

	public static int port(org.eclipse.jetty.server.Server server) {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}
}
