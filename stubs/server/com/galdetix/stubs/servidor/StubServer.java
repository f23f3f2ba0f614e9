// Stand-in for every server the app calls, which can't be had here: push registration, the
// clients' and drivers' accounts, the taxi central (services, their states and codes), the
// drivers' sign-up and the ad server. One JDK HttpServer on 127.0.0.1:80 serves all the hosts by
// their Host header, and an HttpsServer on 443 serves the same for the HTTPS ones (api.example and
// the hosts that take accounts, sign-ups and cancellations); stubs/hosts points the names at
// this machine. The work is done for real in memory; driver accounts, requests taken from Twitter
// and the banners come from stubs/datos/datos.txt.
package com.galdetix.stubs.servidor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class StubServer {

	/** A client account (cms.service.example). */
	public static class Cliente {
		public String id, nombre, apellido, email, password, ciudad, telefono, twitter;
		public boolean notificaciones;
	}

	/** A driver account issued by the central (stubs/datos/datos.txt). */
	public static class Taxista {
		public String id, login, password, email, telefono, ciudad, nombre, apellido, placa, marca;
	}

	/**
	 * A service. estado follows the status check's codes: 1 pending, 2 accepted, 7 on the way,
	 * 4 arrived, 5 finished, 3 cancelled by the driver, 6 cancelled by the client.
	 */
	public static class Servicio {
		public String id, tipo = "App", clienteEmail = "", direccion = "", numero = "", ciudad = "", destino = "",
				propina = "", fecha, hora, reserva = "0", codigo, creado, motivo = "", twitterText = "",
				clienteTwitter = "";
		public volatile String estado = "1";
		public volatile Taxista taxista;
	}

	/** A banner of a zone (adserver.example). */
	public static class Banner {
		public String id, zona, tipo, archivo, ancho, alto, expira, cacheMin, destino;
	}

	public static final Map<String, String> registros = new ConcurrentHashMap<String, String>();
	public static final Map<String, Cliente> clientes = new ConcurrentHashMap<String, Cliente>();
	public static final Map<String, Taxista> taxistas = new ConcurrentHashMap<String, Taxista>();
	/** In id order, as the central lists them. */
	public static final Map<String, Servicio> servicios = new ConcurrentSkipListMap<String, Servicio>(
			Comparator.comparingLong(Long::parseLong));
	/** Milliseconds each answer waits, for a slow network; tests set it. */
	public static volatile long demora = 0;
	public static final List<Map<String, String>> solicitudesTaxistas = new ArrayList<Map<String, String>>();
	public static final Map<String, List<Banner>> banners = new ConcurrentHashMap<String, List<Banner>>();
	public static final Map<String, AtomicInteger> impresiones = new ConcurrentHashMap<String, AtomicInteger>();
	public static final Map<String, AtomicInteger> pedidos = new ConcurrentHashMap<String, AtomicInteger>();
	/** The query of the last impression reported. */
	public static volatile String ultimaImpresion = "";
	public static final Map<String, AtomicInteger> clics = new ConcurrentHashMap<String, AtomicInteger>();
	private static final AtomicInteger siguienteId = new AtomicInteger(900);
	private static final Random random = new Random();
	private static Path carpeta;
	private static boolean iniciado;

	/** Starts the servers once for this JVM, with the folder and certificate the build names. */
	public static void start() throws Exception {
		start(Paths.get(System.getProperty("stubs.dir")), Paths.get(System.getProperty("javax.net.ssl.trustStore")));
	}

	/** Starts the servers once for this JVM; stubs is the stubs/ folder. */
	public static synchronized void start(Path stubs, Path keystore) throws Exception {
		if (iniciado) return;
		carpeta = stubs;
		leerDatos(stubs.resolve("datos/datos.txt"));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		http.createContext("/", StubServer::atender);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-http");
			t.setDaemon(true);
			return t;
		}));
		http.start();
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keystore.toFile())) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", StubServer::atender);
		https.setExecutor(http.getExecutor());
		https.start();
		iniciado = true;
	}

	private static void leerDatos(Path datos) throws IOException {
		for (String linea : Files.readAllLines(datos, StandardCharsets.UTF_8)) {
			if (linea.isBlank() || linea.startsWith("#")) continue;
			String[] c = linea.split("\t");
			if (c[0].equals("taxista")) {
				Taxista t = new Taxista();
				t.login = c[1]; t.password = c[2]; t.id = c[3]; t.email = c[4]; t.telefono = c[5]; t.ciudad = c[6];
				t.nombre = c[7]; t.apellido = c[8]; t.placa = c[9]; t.marca = c[10];
				taxistas.put(t.login, t);
			} else if (c[0].equals("twitter")) {
				Servicio s = new Servicio();
				s.id = c[1]; s.tipo = "Twitter"; s.clienteTwitter = c[2]; s.twitterText = c[3];
				s.fecha = hoy(); s.hora = new SimpleDateFormat("HH:mm").format(new Date()); s.creado = ahora();
				s.codigo = "";
				servicios.put(s.id, s);
			} else if (c[0].equals("banner")) {
				Banner b = new Banner();
				b.zona = c[1]; b.id = c[2]; b.tipo = c[3]; b.archivo = c[4]; b.ancho = c[5]; b.alto = c[6];
				b.expira = c[7]; b.cacheMin = c[8]; b.destino = c[9];
				banners.computeIfAbsent(b.zona, z -> new ArrayList<Banner>()).add(b);
			}
		}
	}

	private static void atender(HttpExchange ex) throws IOException {
		try {
			if (demora > 0) Thread.sleep(demora);
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceAll(":\\d+$", "");
			String path = ex.getRequestURI().getPath();
			byte[] cuerpo = ex.getRequestBody().readAllBytes();
			Map<String, String> p = parametros(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			String tipo = ex.getRequestHeaders().getFirst("Content-Type");
			if (tipo != null && tipo.startsWith("application/x-www-form-urlencoded")) {
				p.putAll(parametros(new String(cuerpo, StandardCharsets.ISO_8859_1),
						tipo.contains("charset=UTF-8") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1));
			}
			if (!(ex instanceof HttpsExchange) && soloHttps(host, path)) {
				texto(ex, 403, "solo por https", "text/plain");
				return;
			}
			switch (host + path) {
			case "www.registro-avisos.example/Registro_Portalesv4/modules/Register/registration.php":
				texto(ex, 200, registroPush(p), "text/plain"); return;
			case "cms.service.example/clientes/guardar.json": json(ex, registrarCliente(p)); return;
			case "cms.service.example/clientes/login2.json": json(ex, loginCliente(p)); return;
			case "cms.service.example/clientes/set_notifications.json": json(ex, notificaciones(p)); return;
			case "contenidos.example/taxistas/login2.json": json(ex, loginTaxista(p)); return;
			case "contenidos.example/servicios_nuevos/lista_reservados.json": json(ex, listaTaxista(p, false)); return;
			case "api.backend.example/servicios_nuevos/lista.json": json(ex, listaTaxista(p, true)); return;
			case "registro.example/api/add_taxista_mobile": registrarTaxista(ex, p.get("json")); return;
			case "api.example/servicios_nuevos/servicio_solicitado.json": json(ex, solicitar(p)); return;
			case "api.example/servicios_nuevos/verificar_servicio.json": json(ex, verificar(p.get("id"))); return;
			case "taxistas.mobilemediacms.com/servicios_nuevos/servicio_solicitado.json": json(ex, cancelarCliente(p)); return;
			case "adserver.example/www/delivery/ajsonrpc.php": anuncio(ex, p); return;
			case "adserver.example/www/delivery/lg.php":
				ultimaImpresion = ex.getRequestURI().getRawQuery();
				impresiones.computeIfAbsent(p.get("bannerid"), k -> new AtomicInteger()).incrementAndGet();
				texto(ex, 200, "", "text/plain"); return;
			case "adserver.example/www/delivery/ck.php": clic(ex, ex.getRequestURI().getRawQuery()); return;
			default:
			}
			if (host.equals("api.backend.example") && path.startsWith("/servicios_aceptados/")) {
				json(ex, accionTaxista(path.substring("/servicios_aceptados/".length()), p));
			} else if (host.equals("adserver.example") && path.startsWith("/www/images/")) {
				archivo(ex, carpeta.resolve("datos").resolve(path.substring("/www/images/".length())));
			} else if (host.equals("contenidos.example") && path.startsWith("/fotos/")) {
				archivo(ex, carpeta.resolve("datos/foto_taxista.png"));
			} else {
				texto(ex, 404, "no encontrado", "text/plain");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (RuntimeException e) {
			e.printStackTrace();
			texto(ex, 500, String.valueOf(e), "text/plain");
		}
	}

	/** What carries passwords, personal data or a cancellation is taken over HTTPS only. */
	private static boolean soloHttps(String host, String path) {
		return host.equals("api.backend.example") || host.equals("registro.example") || host.equals("taxistas.mobilemediacms.com")
				|| (host.equals("contenidos.example") && !path.startsWith("/fotos/"))
				|| (host.equals("cms.service.example") && !path.endsWith("set_notifications.json"));
	}

	// ---- push registration

	private static String registroPush(Map<String, String> p) {
		return registros.computeIfAbsent(p.getOrDefault("reg", "") + "|" + p.getOrDefault("c", ""),
				k -> String.valueOf(100000 + registros.size() + 1));
	}

	// ---- clients

	private static String registrarCliente(Map<String, String> p) {
		String email = p.getOrDefault("email", "");
		if (email.isEmpty() || p.getOrDefault("password", "").isEmpty()) {
			return respuesta("400", "Datos incompletos");
		}
		if (clientes.containsKey(email)) {
			return respuesta("409", "El correo ya está registrado");
		}
		Cliente c = new Cliente();
		c.id = String.valueOf(50 + clientes.size() + 1);
		c.email = email; c.nombre = p.get("nombre"); c.apellido = p.get("apellido"); c.password = p.get("password");
		c.ciudad = URLDecoder.decode(p.getOrDefault("ciudad", ""), StandardCharsets.UTF_8);
		c.telefono = p.get("telefono"); c.twitter = p.getOrDefault("twitter", "");
		c.notificaciones = "true".equals(p.get("notificaciones"));
		clientes.put(email, c);
		return respuesta("200", "Registro exitoso, revise su correo");
	}

	private static String loginCliente(Map<String, String> p) {
		Cliente c = clientes.get(p.getOrDefault("login", ""));
		if (c == null || !c.password.equals(p.get("password"))) {
			return respuesta("401", "Usuario o contraseña incorrectos");
		}
		return "{\"type\":\"200\",\"response\":{\"Cliente\":{\"id\":" + q(c.id) + ",\"notificaciones\":" + c.notificaciones + "}}}";
	}

	private static String notificaciones(Map<String, String> p) {
		Cliente c = clientes.get(p.getOrDefault("email", ""));
		if (c == null) {
			return respuesta("404", "Usuario no encontrado");
		}
		c.notificaciones = "true".equals(p.get("status"));
		return respuesta("200", c.notificaciones ? "Notificaciones activadas" : "Notificaciones desactivadas");
	}

	// ---- drivers

	private static Taxista taxista(Map<String, String> p) {
		Taxista t = taxistas.get(p.getOrDefault("login", ""));
		return t != null && t.password.equals(p.get("password")) ? t : null;
	}

	private static String loginTaxista(Map<String, String> p) {
		Taxista t = taxista(p);
		if (t == null) {
			return respuesta("401", "Usuario o contraseña incorrectos");
		}
		return "{\"type\":\"200\",\"response\":{\"Taxista\":{\"id\":" + q(t.id) + ",\"email\":" + q(t.email)
				+ ",\"telefono\":" + q(t.telefono) + ",\"ciudad\":" + q(t.ciudad) + ",\"alerts_id\":" + q(p.getOrDefault("alert", "")) + "}}}";
	}

	/** Pending services (nuevos) or the driver's accepted ones, as ServiciosNuevo elements. */
	private static String listaTaxista(Map<String, String> p, boolean nuevos) {
		Taxista t = taxista(p);
		if (t == null) {
			return "{\"status\":\"401\",\"response\":[]}";
		}
		StringBuilder sb = new StringBuilder();
		for (Servicio s : servicios.values()) {
			boolean incluir = nuevos ? s.estado.equals("1") : s.taxista == t && "274".contains(s.estado);
			if (!incluir) continue;
			Cliente c = clientes.getOrDefault(s.clienteEmail, new Cliente());
			String id = nuevos ? "\"id\":" + q(s.id) : "\"id_servicio\":" + q(s.id);
			sb.append(sb.length() == 0 ? "" : ",").append("{\"ServiciosNuevo\":{").append(id)
					.append(",\"tipo\":").append(q(s.tipo)).append(",\"reserva\":").append(q(s.reserva))
					.append(",\"creado\":").append(q(s.creado));
			if (s.tipo.equals("App")) {
				sb.append(",\"direccion\":").append(q(s.direccion)).append(",\"numero\":").append(q(s.numero))
						.append(",\"fecha\":").append(q(s.fecha)).append(",\"hora\":").append(q(s.hora + ":00"))
						.append(",\"nombre\":").append(q(c.nombre)).append(",\"apellido\":").append(q(c.apellido))
						.append(",\"twitter\":").append(q(c.twitter)).append(",\"destino\":").append(q(s.destino))
						.append(",\"propina\":").append(q(s.propina)).append(",\"time\":\"10\"");
			} else {
				sb.append(",\"twitter_text\":").append(q(s.twitterText)).append(",\"cliente_twitter\":").append(q(s.clienteTwitter));
			}
			sb.append("}}");
		}
		return "{\"status\":\"200\",\"response\":[" + sb + "]}";
	}

	/** Files a driver's application: the form field "json", with the four photos in base64. */
	private static void registrarTaxista(HttpExchange ex, String json) throws IOException {
		Map<String, String> datos = json != null ? objeto(json) : null;
		String[] requeridos = {"nombre_conductor", "apellido_conductor", "cedula_conductor", "email_conductor",
				"placa_conductor", "fecha_nacimiento", "foto_carnet", "foto_pase", "foto_tarjetan", "foto_tarjetap"};
		for (String k : requeridos) {
			if (datos == null || datos.getOrDefault(k, "").isEmpty()) {
				texto(ex, 300, respuesta("300", "Falta " + k), "application/json");
				return;
			}
		}
		for (String k : new String[]{"foto_carnet", "foto_pase", "foto_tarjetan", "foto_tarjetap"}) {
			try {
				Base64.getMimeDecoder().decode(datos.get(k));
			} catch (IllegalArgumentException e) {
				texto(ex, 300, respuesta("300", "Foto inválida: " + k), "application/json");
				return;
			}
		}
		synchronized (solicitudesTaxistas) {
			solicitudesTaxistas.add(datos);
		}
		json(ex, respuesta("200", "Gracias " + datos.get("nombre_conductor")
				+ ", su solicitud fue recibida. La central le enviará su usuario y contraseña."));
	}

	// ---- services

	private static String solicitar(Map<String, String> p) {
		Cliente c = clientes.get(p.getOrDefault("email", ""));
		if (c == null) {
			return respuesta("401", "Usuario no registrado");
		}
		if (p.getOrDefault("direccion", "").isEmpty() || p.getOrDefault("fecha", "").isEmpty() || p.getOrDefault("hora", "").isEmpty()) {
			return respuesta("400", "Datos incompletos");
		}
		Servicio s = new Servicio();
		s.id = String.valueOf(siguienteId.incrementAndGet());
		s.clienteEmail = c.email; s.direccion = p.get("direccion"); s.numero = p.getOrDefault("numero", "");
		s.ciudad = URLDecoder.decode(p.getOrDefault("ciudad", ""), StandardCharsets.UTF_8);
		s.destino = p.getOrDefault("destino", ""); s.propina = p.getOrDefault("propina", "");
		s.fecha = p.get("fecha"); s.hora = p.get("hora"); s.creado = ahora();
		s.codigo = String.valueOf(1000 + random.nextInt(9000));
		// The type is not sent: a time more than an hour ahead is a reservation.
		try {
			long hora = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(s.fecha + " " + s.hora).getTime();
			s.reserva = hora - System.currentTimeMillis() > 3600000L ? "1" : "0";
		} catch (java.text.ParseException e) {
			return respuesta("400", "Fecha u hora inválida");
		}
		servicios.put(s.id, s);
		return "{\"type\":\"200\",\"response\":\"Servicio solicitado\",\"id\":" + q(s.id) + "}";
	}

	private static String cancelarCliente(Map<String, String> p) {
		Servicio s = servicios.get(p.getOrDefault("id", ""));
		if (s == null || !"0".equals(p.get("status"))) {
			return respuesta("404", "Servicio no encontrado");
		}
		if (s.estado.equals("5")) {
			return respuesta("409", "El servicio ya terminó");
		}
		s.estado = "6";
		s.motivo = p.getOrDefault("motivo", "");
		return respuesta("200", "Servicio cancelado");
	}

	private static String verificar(String id) {
		Servicio s = id == null ? null : servicios.get(id);
		if (s == null) {
			return "{\"status\":\"404\",\"response\":{\"text\":\"Servicio no encontrado\"}}";
		}
		if (s.estado.equals("1")) {
			return "{\"status\":\"501\",\"response\":{\"text\":\"Aún no hay conductor asignado\"}}";
		}
		StringBuilder sb = new StringBuilder("{\"status\":\"200\",\"response\":{\"id_servicio\":" + q(s.id)
				+ ",\"estado\":" + q(s.estado) + ",\"fecha\":" + q(s.fecha) + ",\"hora\":" + q(s.hora) + ",\"text\":\"\"");
		Taxista t = s.taxista;
		if (t != null) {
			sb.append(",\"nombre\":").append(q(t.nombre)).append(",\"apellido\":").append(q(t.apellido))
					.append(",\"placa\":").append(q(t.placa)).append(",\"marca\":").append(q(t.marca))
					.append(",\"foto\":").append(q("http://contenidos.example/fotos/" + t.id + ".png"));
		}
		if (s.estado.equals("4")) {
			sb.append(",\"codigo\":").append(q(s.codigo));
		}
		return sb.append("}}").toString();
	}

	/** aceptar, camino, llegada, servicio_terminado and cancelar_aceptado, by the driver's id. */
	private static String accionTaxista(String accion, Map<String, String> p) {
		Taxista t = null;
		for (Taxista x : taxistas.values()) {
			if (x.id.equals(p.get("taxista"))) t = x;
		}
		if (t == null) {
			return "{\"message\":\"Conductor no válido\"}";
		}
		Servicio s = servicios.get(p.getOrDefault("servicio", ""));
		if (s == null) {
			return respuesta("404", "Servicio no encontrado");
		}
		synchronized (s) {
			if (s.estado.equals("3") || s.estado.equals("6")) {
				return respuesta("201", "El servicio fue cancelado");
			}
			if (accion.equals("aceptar.json")) {
				if (!s.estado.equals("1")) {
					return "{\"type\":\"203\",\"response\":\"El servicio ya fue tomado por otro conductor\",\"id\":" + q(s.id) + "}";
				}
				s.taxista = t;
				s.estado = "2";
				return respuesta("200", "Servicio aceptado");
			}
			if (s.taxista != t) {
				return respuesta("403", "El servicio no le pertenece");
			}
			switch (accion) {
			case "camino.json":
				s.estado = "7";
				return respuesta("200", "Servicio en camino");
			case "llegada.json":
				s.estado = "4";
				return respuesta("200", "Llegada registrada");
			case "servicio_terminado.json":
				if (s.tipo.equals("App") && !s.codigo.equals(p.get("codigo"))) {
					return respuesta("201", "El código del servicio no es correcto");
				}
				s.estado = "5";
				return respuesta("200", "Servicio terminado");
			case "cancelar_aceptado.json":
				s.estado = "3";
				s.motivo = p.getOrDefault("motivo", "");
				return respuesta("200", "Servicio cancelado");
			default:
				return respuesta("404", "Acción desconocida");
			}
		}
	}

	// ---- ads

	private static void anuncio(HttpExchange ex, Map<String, String> p) throws IOException {
		List<Banner> zona = banners.get(p.getOrDefault("zoneid", ""));
		if (zona == null) {
			texto(ex, 404, "zona desconocida", "text/plain");
			return;
		}
		Banner b = zona.get(pedidos.computeIfAbsent(p.get("zoneid"), k -> new AtomicInteger()).getAndIncrement() % zona.size());
		String base = "http://adserver.example/www/delivery/";
		json(ex, "{\"bannerid\":" + q(b.id) + ",\"contenttype\":" + q(b.tipo) + ",\"width\":" + b.ancho
				+ ",\"height\":" + b.alto + ",\"clickUrl\":" + q(base + "ck.php?oaparams=2__bannerid=" + b.id + "__zoneid="
				+ b.zona + "__oadest=" + b.destino) + ",\"logUrl\":" + q(base + "lg.php?bannerid=" + b.id + "&zoneid=" + b.zona)
				+ ",\"bannerContent\":" + q("http://adserver.example/www/images/" + b.archivo) + ",\"expirationDate\":"
				+ q(b.expira) + ",\"cacheTime\":" + q(b.cacheMin) + "}");
	}

	private static void clic(HttpExchange ex, String query) throws IOException {
		String id = "";
		String destino = "http://adserver.example/";
		for (String parte : query == null ? new String[0] : query.split("__")) {
			if (parte.startsWith("bannerid=")) id = parte.substring(9);
			if (parte.startsWith("oadest=")) destino = URLDecoder.decode(parte.substring(7), StandardCharsets.UTF_8);
		}
		clics.computeIfAbsent(id, k -> new AtomicInteger()).incrementAndGet();
		ex.getResponseHeaders().set("Location", destino);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	// ---- helpers

	public static String hoy() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	private static String ahora() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static String respuesta(String type, String texto) {
		return "{\"type\":" + q(type) + ",\"response\":" + q(texto) + "}";
	}

	/** A JSON string ("" for null). */
	static String q(String s) {
		return org.json.JSONObject.quote(s);
	}

	/** The members of a JSON object as text, read by org.json; null when it isn't one. */
	static Map<String, String> objeto(String json) {
		try {
			org.json.JSONObject o = new org.json.JSONObject(json);
			Map<String, String> m = new LinkedHashMap<String, String>();
			for (java.util.Iterator<String> k = o.keys(); k.hasNext();) {
				String nombre = k.next();
				m.put(nombre, o.optString(nombre));
			}
			return m;
		} catch (org.json.JSONException e) {
			return null;
		}
	}

	private static Map<String, String> parametros(String query, java.nio.charset.Charset charset) {
		Map<String, String> m = new HashMap<String, String>();
		if (query == null || query.isEmpty()) return m;
		for (String par : query.split("&")) {
			int igual = par.indexOf('=');
			String k = igual < 0 ? par : par.substring(0, igual);
			String v = igual < 0 ? "" : par.substring(igual + 1);
			try {
				m.put(URLDecoder.decode(k, charset), URLDecoder.decode(v, charset));
			} catch (IllegalArgumentException e) {
				m.put(k, v);
			}
		}
		return m;
	}

	private static void json(HttpExchange ex, String cuerpo) throws IOException {
		texto(ex, 200, cuerpo, "application/json; charset=UTF-8");
	}

	private static void texto(HttpExchange ex, int codigo, String cuerpo, String tipo) throws IOException {
		enviar(ex, codigo, cuerpo.getBytes(StandardCharsets.UTF_8), tipo);
	}

	private static void archivo(HttpExchange ex, Path archivo) throws IOException {
		if (!Files.isRegularFile(archivo)) {
			texto(ex, 404, "no encontrado", "text/plain");
			return;
		}
		String nombre = archivo.getFileName().toString();
		enviar(ex, 200, Files.readAllBytes(archivo), "image/" + nombre.substring(nombre.lastIndexOf('.') + 1));
	}

	private static void enviar(HttpExchange ex, int codigo, byte[] cuerpo, String tipo) throws IOException {
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(codigo, cuerpo.length == 0 ? -1 : cuerpo.length);
		if (cuerpo.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(cuerpo);
			}
		}
		ex.close();
	}

	/** Runs the servers alone: java ... StubServer stubs/ target/stub.jks */
	public static void main(String[] args) throws Exception {
		start(Paths.get(args[0]), Paths.get(args[1]));
		System.out.println("Servidores de prueba en 127.0.0.1:80 y :443");
		Thread.currentThread().join();
	}
}
