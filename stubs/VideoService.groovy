/*
 * Stand-in for the video service that the player signs in to. GET /user_details?device=... with
 * HTTP Basic credentials (username, then the sha1 hex of the password) that match a user of
 * service.json answers 200 and that user's details as JSON: username, and catalog -> section ->
 * video_id -> video, each video's download_url pointing back at this service; anything else 401.
 * /videos/<file> serves the clips in clips/ for HEAD and GET with their Content-Length.
 * Started by the README's command, port set by -Dport (8085 by default); the tests start it too.
 */
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

import java.security.MessageDigest

class VideoService {

    static HttpServer start(int port, File dir = new File("stubs")) {
        def data = new JsonSlurper().parse(new File(dir, "service.json"))
        def server = HttpServer.create(new InetSocketAddress("localhost", port), 0)
        def base = "http://localhost:${server.address.port}"
        server.createContext("/user_details") { HttpExchange ex ->
            def auth = ex.requestHeaders.getFirst("Authorization")
            def user = data.users.find { name, u -> auth == "Basic " + "${name}:${sha1Hex(u.password)}".bytes.encodeBase64() }
            if (!user || ex.requestMethod != "GET" || !ex.requestURI.query?.startsWith("device=")) {
                send(ex, 401, "Unauthorized".bytes, "text/plain")
                return
            }
            def catalog = user.value.catalog.collectEntries { catalog, sections ->
                [catalog, sections.collectEntries { section, ids ->
                    [section, ids.collectEntries { id ->
                        def video = data.videos[id]
                        [id, video.findAll { it.key != "file" } + [video_id: id, download_url: "${base}/videos/${video.file}"]]
                    }]
                }]
            }
            send(ex, 200, JsonOutput.toJson([username: user.key, catalog: catalog]).bytes, "application/json")
        }
        server.createContext("/videos/") { HttpExchange ex ->
            def file = new File(dir, "clips/" + new File(ex.requestURI.path).name)
            if (!file.file) {
                send(ex, 404, "Not found".bytes, "text/plain")
            } else if (ex.requestMethod == "HEAD") {
                ex.responseHeaders.add("Content-Type", "video/mp4")
                ex.responseHeaders.add("Content-Length", "${file.length()}")
                ex.sendResponseHeaders(200, -1)
                ex.close()
            } else {
                send(ex, 200, file.bytes, "video/mp4")
            }
        }
        server.start()
        return server
    }

    static String sha1Hex(String value) {
        return new BigInteger(1, MessageDigest.getInstance("SHA1").digest(value.bytes)).toString(16).padLeft(40, '0')
    }

    static void send(HttpExchange ex, int code, byte[] body, String type) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.length)
        ex.responseBody.write(body)
        ex.close()
    }

    static void main(String[] args) {
        def server = start(Integer.getInteger("port", 8085))
        println "Stand-in video service on http://localhost:${server.address.port}"
    }
}
