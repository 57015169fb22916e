import io.renvaza.httprpc.HttpServer;

/**
 * Serves GET /hello, which greets each name in the query, and POST /echo, which answers with the
 * form's parameters and the raw body. The port is the only argument.
 */
public class EchoServer {

    public static void main(String[] args) {
        HttpServer server = new HttpServer(Integer.parseInt(args[0]));
        server.addGetHandler("/hello", (request, response) -> response
                .setContentType("text/plain; charset=UTF-8")
                .send("Hello, " + request.getParameter("name") + "! Parameters: "
                        + request.getParameterNames() + "\n"));
        server.addPostHandler("/echo", (request, response) -> {
            StringBuilder text = new StringBuilder();
            for (String name : request.getParameterNames())
                text.append(name).append('=').append(request.getParameter(name)).append('\n');
            response.setContentType("text/plain; charset=UTF-8")
                    .send(text.append("Content: ").append(request.getContent()).append('\n').toString());
        });
        server.start();
    }

}
