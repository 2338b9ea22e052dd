package beldetia.jchem.ws2common.util.serializer;

import com.beldetia.connect.common.jersey.GsonJsonProvider;
import com.google.gson.Gson;

/**
 * The Gson of the web service, shared with its JSON provider.
 */
public class WsGsonBuilder {

    /**
     * The JSON provider's own Gson, so output built here matches what the services send.
     */
    public static Gson getGson() {
        return GsonJsonProvider.getGson();
    }
}
