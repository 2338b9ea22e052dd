package beldetia.jchem.simpledb;

import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.ws2base.GlobalCache;
import beldetia.jchem.ws2base.content.structure.StructureLinkGeneratorProvider;
import beldetia.jchem.ws2base.mapping.FieldMapper;

import com.beldetia.connect.common.jersey.GsonJsonProvider;
import com.beldetia.connect.common.util.WebApplicationExceptionHandler;
import com.sun.jersey.spi.spring.container.servlet.SpringServlet;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.request.RequestContextListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * Starts the web service: an embedded Jetty with the Spring context and Jersey's Spring servlet
 * under /rest/*. The port is the first argument, 8080 by default.
 */
public class SimpleDbServer {

    private static final Logger log = LoggerFactory.getLogger(SimpleDbServer.class);

    private static final int DEFAULT_PORT = 8080;

    /**
     * The beans of the service; the resources are found by the component scan.
     */
    @Configuration
    @ComponentScan("beldetia.jchem.simpledb.resources")
    public static class Context {

        /**
         * One TaskManager serves the whole service, and Spring passes this same bean into
         * inMemoryTempDb.
         */
        @Bean
        public TaskManager taskManager() {
            return new TaskManager();
        }

        @Bean
        public FieldMapper fieldMapper() {
            return new FieldMapper();
        }

        @Bean
        public GlobalCache globalCache() {
            return new GlobalCache();
        }

        @Bean
        public StructureLinkGeneratorProvider structureLinkGeneratorProvider() {
            return new StructureLinkGeneratorProvider();
        }

        @Bean
        public TempDbHandlerProvider tempDbHandlerProvider() {
            return new TempDbHandlerProvider();
        }

        /**
         * Spring resolves the parameter to the taskManager bean above, so the in-memory database
         * reports into the shared task manager.
         */
        @Bean
        public SimpleInMemoryDbHandler inMemoryTempDb(TaskManager taskManager) {
            return new SimpleInMemoryDbHandler(taskManager);
        }

        /**
         * Jersey takes providers only with an explicit singleton scope.
         */
        @Bean
        @Scope("singleton")
        public GsonJsonProvider jsonProvider() {
            return new GsonJsonProvider();
        }

        @Bean
        @Scope("singleton")
        public ErrorMapper errorMapper() {
            return new ErrorMapper();
        }
    }

    /**
     * Failures answer with a JSON body: 400 for a bad argument, 404 for what is not there, 500
     * else.
     */
    @Provider
    public static class ErrorMapper implements ExceptionMapper<Exception> {
        @Override
        public Response toResponse(Exception exception) {
            // The status and JSON body come from the shared exception handler's mapping; this
            // mapper only adds logging on top of it.
            Response response = WebApplicationExceptionHandler.asWebApplicationException(exception,
                    MediaType.APPLICATION_JSON_TYPE).getResponse();
            // Only 5xx answers are logged, with their stack trace; 4xx answers are returned
            // without logging.
            if (response.getStatus() >= 500) {
                log.error(exception.getMessage(), exception);
            }
            return response;
        }
    }

    public static Server start(int port) throws Exception {
        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        context.register(Context.class);

        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/");
        // The listener refreshes the registered context when Jetty starts the servlet context, and
        // closes it when that context is destroyed.
        handler.addEventListener(new ContextLoaderListener(context));
        // Binds each request to its thread, so request-scoped beans and request attributes can be
        // reached from Spring.
        handler.addEventListener(new RequestContextListener());
        ServletHolder jersey = new ServletHolder(new SpringServlet());
        // Turns off the generated WADL description of the resources.
        jersey.setInitParameter("com.sun.jersey.config.feature.DisableWADL", "true");
        handler.addServlet(jersey, "/rest/*");

        Server server = new Server(port);
        server.setHandler(handler);
        // Returns once the server is running; it does not wait for the server to stop.
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        // A non-numeric first argument ends startup with NumberFormatException, and any further
        // arguments are ignored.
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        log.info("serving on {}", server.getURI());
        // Blocks the main thread until the server is stopped.
        server.join();
    }
}
