package com.galdetix.taxistatwittero.general.constante;

/**
 * Esta clase contiene las diferentes constantes utilizadas en la app
 */
public final class Constante {

    /**
     * Constantes de las URL del servidor de datos de esta app
     */
    public final static class provider {

        /**
         * REGISTER_URL and INIT_URL are not final, so any code can reassign them at run time. The
         * other provider URLs are fixed.
         */
        public static String REGISTER_URL = "https://cms.service.example/clientes/guardar.json";

        /**
         * This ends with '?', so the query string is appended directly with no extra separator.
         */
        public static String INIT_URL = "https://cms.service.example/clientes/login2.json?";

        /**
         * These are paths with no host that start with '/'. They need a base URL such as
         * CONTENT_PROVIDER_URL in front of them.
         */
        public final static String SUBSCRIBE_URL = "/taxistas/login2.json?";
        public final static String UPDATE_DATA = "/servicios_nuevos/lista.json?";

        public final static String GET_DATA = "http://cms.service.example/servicios_nuevos/lista_reservados.json?";

        /**
         * There is no trailing slash, so joining it to a path that starts with '/' gives exactly
         * one slash.
         */
        public final static String CONTENT_PROVIDER_URL = "http://cms.service.example";

        public final static String MEDIO = "TaxistasTwitteros";

        public final static String SOURCE = "googlePlay";

        /**
         * GCM_URL has no trailing slash and GCM_SUBSCRIBE_URL starts with '/' and ends with '?',
         * so the query parameters follow the join directly.
         */
        public final static String GCM_URL = "http://push.service.example";

        public final static String GCM_SUBSCRIBE_URL = "/Registro_Portalesv4/modules/Register/registration.php?";

    }

    /**
     * Esta clase contiene las constantes utilizadas por la etapa de PUSH
     */
    public static final class push {

        /**
         * Llave para la URL que contiene los mensajes push
         */
        public static final String KEY_PUSH_FILE = "com.galdetix.taxistatwittero.PUSH_FILE";

        /**
         * Llave para el PROVIDER_ID
         */
        public static final String KEY_PROVIDER_ID = "com.galdetix.taxistatwittero.PROVIDER_ID";

        /**
         * Llave para el id de registro de push
         */
        public static final String KEY_REGISTRATION_ID = "com.galdetix.taxistatwittero.REGISTRATION_ID";

        /**
         * Llave para el id de version de la app
         */
        public static final String KEY_APP_VERSION = "com.galdetix.taxistatwittero.APP_VERSION";

        /**
         * Llave para saber si ya se registró push
         */
        public static final String KEY_REGISTRO_PUSH = "com.galdetix.taxistatwittero.REGISTRO_PUSH";

        /**
         * Llave para saber si ya se registró en el server
         */
        public static final String KEY_REGISTRO_SERVER = "com.galdetix.taxistatwittero.REGISTRO_SERVER";

        /**
         * Llave para la consulta del usuario
         */
        public static final String KEY_USUARIO_CONSULTA = "com.galdetix.taxistatwittero.CONSULTA";

        /**
         * Llave para la consulta temporal
         */
        public static final String KEY_CONSULTA_TEMPORAL = "com.galdetix.taxistatwittero.CONSULTA_TEMPORAL";


        /**
         * Llave para saber si el cronómetro está encendido
         */
        public static final String KEY_CHRONO_ON = "com.galdetix.taxistatwittero.CHRONO_ON";


        /**
         * Llave para saber si el cronómetro está activo
         */
        public static final String KEY_CHRONO_ACTIVE = "com.galdetix.taxistatwittero.CHRONO_ACTIVE";
        /**
         * Llave para el ID del chronometro
         */
        public static final String KEY_CHRONO_ID = "com.galdetix.taxistatwittero.CHRONO_ID";

        /**
         * Llave para el dueño de la consulta
         */
        public static final String KEY_CONSULTA_OWNER = "com.galdetix.taxistatwittero.CONSULTA_OWNER";

        /**
         * Llave para el id del usuario
         */
        public static final String KEY_USUARIO_ID = "com.galdetix.taxistatwittero.USUARIO_ID";

        /**
         * Llave para el número de notificaciones
         */
        public static final String KEY_USUARIO_NOTIFICACIONES = "com.galdetix.taxistatwittero.NOTIFICACIONES";

        /**
         * Llave para el nombre de usuario
         */
        public static final String KEY_USUARIO_USERNAME = "com.galdetix.taxistatwittero.USUARIO_USERNAME";

        /**
         * Llave para el correo del usuario
         */
        public static final String KEY_USUARIO_CORREO = "com.galdetix.taxistatwittero.USUARIO_CORREO";

        /**
         * Llave para la contraseña del usuario
         */
        public static final String KEY_USUARIO_PASSWORD = "com.galdetix.taxistatwittero.USUARIO_PASSWORD";

        /**
         * Llave para el teléfono del usuario
         */
        public static final String KEY_USUARIO_TELEFONO = "com.galdetix.taxistatwittero.USUARIO_TELEFONO";

        /**
         * Llave para la ciudad del usuario
         */
        public static final String KEY_USUARIO_CIUDAD = "com.galdetix.taxistatwittero.USUARIO_CIUDAD";

        /**
         * Llave para la etapa actual
         */
        public static final String KEY_PROVIDER_ETAPA = "com.galdetix.taxistatwittero.ETAPA";

        /**
         * Llave para el estatus de TTS
         */
        public static final String KEY_TTS_ACTIVO = "com.galdetix.taxistatwittero.ACTIVO_TTS";

        /**
         * Llave para el plugin de TTS
         */
        public static final String KEY_TTS_PLUGIN = "com.galdetix.taxistatwittero.PLUGIN_TTS";


        /**
         * Llave para NUM_INMEDIATA
         */
        public static final String NUM_INMEDIATA = "com.galdetix.taxistatwittero.NUM_INMEDIATA";

        /**
         * Unlike the KEY_ constants around them, these values do not carry the package prefix.
         */
        public final static String FLURRY_USER = "FLURRY_USER_KEY_PLACEHOLDER";

        public final static String FLURRY_TAXI = "FLURRY_TAXI_KEY_PLACEHOLDER";


        /**
         * Llave para el tipo de usuario logueado
         */
        public static final String KEY_TIPO_USUARIO = "com.galdetix.taxistatwittero.TIPO_USUARIO";

        /**
         * Llave para saber si el usuario está logueado antes
         */
        public static final String KEY_USUARIO_LOGGED = "com.galdetix.taxistatwittero.USUARIO_LOGGED";

        /**
         * Constante que contiene el SENDER_ID
         */
        public static final String SENDER_ID = "SENDER_ID_PLACEHOLDER";
    }

    /**
     * Esta clase contiene las constantes utilizadas para el Categorias.json
     */
    public static final class json {

        /**
         * Constante que contiene la URL del Categorias.json
         */
        public static final String URL_JSON_CATEGORIAS = "http://files.service.example/catalog/Categorias.json";

        /**
         * Constante que contiene el tiempo de persistencia del Categorias.json en caché
         */
        public static final long TIEMPO_PERSISTENCIA_JSON_CATEGORIAS = 24l * 60l * 60l * 1000l;

        /**
         * Changing any of these key strings means values saved under the old string are no longer
         * found under the new one.
         */
        public static final String KEY_JSON_FILE = "com.galdetix.taxistatwittero.JSON_FILE";

        /**
         * Llave para el Categorias.json en caché
         */
        public static final String KEY_JSON_CATEGORIAS = "com.galdetix.taxistatwittero.JSON_CATEGORIAS";

        /**
         * Constante que contiene la fecha del Categorias.json en caché
         */
        public static final String KEY_FECHA_JSON_CATEGORIAS = "com.galdetix.taxistatwittero.FECHA_JSON_CATEGORIAS";

    }

    /**
     * The codes are compared as ints, so the two values must stay distinct.
     */
    public static final class custom_push {

        /**
         * Constante que contiene el código del push expandable
         */
        public static final int INBOX_PUSH_EXPANDABLE = 0;

        /**
         * Constante que contiene el código del push normal
         */
        public static final int INBOX_PUSH_NORMAL = 1;

    }

    public static final class user {

        public final static int MAX_DIA = 8;

        /**
         * The zone identifiers are strings, so they are compared and sent as text. "948" and
         * "0948" would not match.
         */
        public final static String ZonaSplash = "948";
        public final static String ZonaNew = "949";
        public final static String ZonaLista = "950";
        public final static String ZonaNotificacion = "951";

        /**
         * SEND and URL_NOTIFICATIONS are not final and can be reassigned. SEND ends in
         * clientes/guardar.json like provider.REGISTER_URL but has an extra taxistas_twitteros
         * segment.
         */
        public static String SEND = "http://cms.service.example/taxistas_twitteros/clientes/guardar.json";

        public static String URL_NOTIFICATIONS = "http://cms.service.example/clientes/set_notifications.json";

        public final static String SEND_URL = "http://cms.service.example/servicios_nuevos/servicio_solicitado.json";

        public final static String UPDATE_URL = "http://cms.service.example/servicios_nuevos/verificar_servicio.json";

        /**
         * This is the same address as SEND_URL. The two are separate constants, so moving the
         * endpoint means editing both.
         */
        public final static String CANCEL_URL = "http://cms.service.example/servicios_nuevos/servicio_solicitado.json";

        /**
         * The array reference is final but its entries are not, so any caller can overwrite an
         * element. This holds for every CharSequence array in this file.
         */
        public final static CharSequence[] motivTodos = {
                "Ya no necesito el servicio",
                "Demora en el servicio",
                "No es el conductor asignado",
                "Otro"
        };
    }

    public final static class taxi {

        /**
         * These taxi endpoints are paths only, starting with '/'. They need a host such as
         * CONTENT_PROVIDER_URL in front of them.
         */
        public final static String REJECT_URL = "/servicios_aceptados/cancelar_aceptado.json";

        public final static String ACCEPT_URL = "/servicios_aceptados/aceptar.json";

        public final static String ENCAMINO_URL = "/servicios_aceptados/camino.json";

        public final static String LLEGUE_URL = "/servicios_aceptados/llegada.json";

        public final static String TERMINE_URL = "/servicios_aceptados/servicio_terminado.json";

        /**
         * These prompts are fixed Spanish strings, so they do not follow the device language.
         */
        public final static String msj_cancelar = "¿Está seguro que desea cancelar el servicio?";

        public final static String msj_motivo = "Indique el motivo de cancelación del servicio";

        public final static String opcion_tw = "¿Qué acción desea realizar?";

        /**
         * This has the same value as provider.CONTENT_PROVIDER_URL, and the user URLs spell out
         * the same host. Moving the server means changing every copy.
         */
        public final static String CONTENT_PROVIDER_URL = "http://cms.service.example";

        /**
         * This extra key uses the activity package prefix, unlike the storage keys in push.
         */
        public final static String EXTRA_POSITION_MESSAGE = "com.galdetix.taxistatwittero.activity.POSITION_MESSAGE";

        /**
         * These are exactly motivCancelar followed by motivCancelarLlegue, in the same order. Keep
         * the three lists aligned when adding or reordering reasons.
         */
        public final static CharSequence[] motivTodos = {
                "Varado",
                "Dirección Errada",
                "Ebriedad",
                "Sobrecupo",
                "Inconvenientes con usuario",
                "El usuario se ha ido"
        };

        /**
         * These are the first two entries of motivTodos.
         */
        public final static CharSequence[] motivCancelar = {
                "Varado",
                "Dirección Errada"
        };

        public final static CharSequence[] motivTwitter = {
                "Finalizar",
                "Cancelar"
        };

        /**
         * These are the last four entries of motivTodos, in the same order.
         */
        public final static CharSequence[] motivCancelarLlegue = {
                "Ebriedad",
                "Sobrecupo",
                "Inconvenientes con usuario",
                "El usuario se ha ido"
        };
        /**
         * options is neither final nor protected against element changes.
         */
        public static String options[] = {
                "Notificaciones",
                "Acerca de"
        };
    }

}
