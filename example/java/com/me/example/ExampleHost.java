package com.me.example;

import com.me.cp.CredentialProvider;
import com.me.cp.pojo.GenTokenResponse;
import com.me.cp.servlet.CPServlet;

import java.util.logging.Logger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * What the example host application does at start for the credential provider: marks the sync
 * tasks left running as interrupted, generates the app token once and prints it for the password
 * manager, and serves CPServlet at /pam/api/cp/v1/* on the port given as its argument.
 */
public class ExampleHost
{
    private static final Logger LOGGER = Logger.getLogger(ExampleHost.class.getName());

    public static void main(String[] args) throws Exception
    {
        if (args.length != 1)
        {
            System.err.println("Usage: ExampleHost <port>");
            // Exits before parsing, so a missing or extra argument prints the usage instead of
            // failing in parseInt; a non-numeric port still throws NumberFormatException.
            System.exit(2);
        }
        Server server = start(Integer.parseInt(args[0]));
        server.join();
    }

    /**
     * Starts the host on the port, a free one for 0, and reports that port through the example
     * PAMHelper.
     */
    public static Server start(int port) throws Exception
    {
        CredentialProvider credential_provider = CredentialProvider.getInstance();
        credential_provider.updateInterrupedTasks();
        // The token is generated only while none exists, so a restart keeps the existing token and
        // prints nothing.
        if (!credential_provider.isTokenGenerated())
        {
            GenTokenResponse response = credential_provider.regenerateToken();
            System.out.println("App token for the password manager: " + response.getAppToken());
        }

        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addServlet(CPServlet.class, "/pam/api/cp/v1/*");
        server.setHandler(context);
        server.start();
        // For port 0 only the started connector knows the port actually bound, so this must come
        // after start().
        int local_port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // ExamplePAMHelper reports this property as the server port, so it is set as soon as the
        // port is known.
        System.setProperty("cp.example.port", String.valueOf(local_port));
        LOGGER.info("Serving the credential provider on port " + local_port);
        return server;
    }
}
