/*
 * Holds a taxi driver's registration data as plain strings: identity, contact details, emergency
 * and reference contacts, vehicle details and photo fields. Each setter overwrites one field with
 * no checks, and its matching getter returns whatever was last stored, so values may be null,
 * empty or in any format. There is no declared constructor and no required call order; a field
 * read before its setter runs returns null.
 */
package com.galdetix.taxistatwittero.conductor;

public class Person {
    /**
     * Every field starts as null because the class declares no constructor or initializers; cedula
     * and fecha_nacimiento are kept as text, so no date or number parsing happens here.
     */
    private String nombre_conductor;
    private String apellido_conductor;
    private String cedula_conductor;
    private String fecha_nacimiento;
    private String foto_carnet;
    private String direccion_conductor;
    private String ciudad_conductor;
    private String telefono_conductor;
    private String celular_conductor;
    private String email_conductor;
    private String twitter_conductor;
    private String nombre_emergencias;
    private String telefono_emergencia;
    private String nombre_referencia;
    private String telefono_referencia;
    /**
     * Vehicle fields follow the same rule as the personal ones: stored exactly as given and
     * returned unchanged.
     */
    private String placa_conductor;
    private String marca_vehiculo;
    private String empresa_vehiculo;
    private String foto_pase;
    private String foto_tarjetan;
    private String foto_tarjetap;

    /**
     * The setter name differs from the field: setName and getName both work on nombre_conductor,
     * and a null or empty argument is stored as is.
     */
    public void setName(String etName) {
        this.nombre_conductor = etName;
    }

    public void setApellidoConductor(String Apellido) {
        this.apellido_conductor = Apellido;
    }

    public void setFechaNacimiento(String FechaNacimiento) {
        this.fecha_nacimiento = FechaNacimiento;
    }

    public void setFotoCarnet(String etFotoCarnet) {
        this.foto_carnet = etFotoCarnet;
    }

    public void setCedula(String Cedula) {
        this.cedula_conductor = Cedula;
    }

    public void setDireccion(String Direccion) {
        this.direccion_conductor = Direccion;
    }

    public void setTelefono(String telefono) {
        this.telefono_conductor = telefono;
    }

    public void setCelular(String celular) {
        this.celular_conductor = celular;
    }

    public void setEmail(String Email) {
        this.email_conductor = Email;
    }

    public void setTwitterConductor(String Twitter) {
        this.twitter_conductor = Twitter;
    }

    public void setNombreEmergencias(String NombreEmergencias) {
        this.nombre_emergencias = NombreEmergencias;
    }

    public void setTelefonoEmergencia(String TelefonoEmergencia) {
        this.telefono_emergencia = TelefonoEmergencia;
    }

    /**
     * setReferencia writes nombre_referencia, so the reference contact's name and the phone set
     * through setTelefonoReferencia are separate fields and can be set in either order.
     */
    public void setReferencia(String Referencia) {
        this.nombre_referencia = Referencia;
    }

    public void setTelefonoReferencia(String TelefonoReferencia) {
        this.telefono_referencia = TelefonoReferencia;
    }

    public void setPlaca(String Placa) {
        this.placa_conductor = Placa;
    }


    public void setMarca(String Marca) {

        this.marca_vehiculo = Marca;
    }

    public void setEmpresaVehiculo(String EmpresaVehiculo) {

        this.empresa_vehiculo = EmpresaVehiculo;
    }

    public void setFotoPase(String FotoPase) {

        this.foto_pase = FotoPase;
    }

    /**
     * setTarjetaN and setTarjetaP fill foto_tarjetan and foto_tarjetap respectively; swapping the
     * two calls swaps what getTarjetaN and getTarjetaP later return.
     */
    public void setTarjetaN(String TarjetaN) {

        this.foto_tarjetan = TarjetaN;
    }

    public void setTarjetaP(String TarjetaP) {

        this.foto_tarjetap = TarjetaP;
    }

    /**
     * Getters return the stored reference directly with no defaults, so callers see null for any
     * field whose setter was never called.
     */
    public String getName() {
        return this.nombre_conductor;
    }

    public String getApellidoConductor() {
        return this.apellido_conductor;
    }

    public String getFechaNacimiento() {
        return this.fecha_nacimiento;
    }

    public String getFotoCarnet() {
        return this.foto_carnet;
    }

    public String getCedula() {
        return this.cedula_conductor;
    }

    public String getDireccion() {
        return this.direccion_conductor;
    }

    public String getTelefono() {
        return this.telefono_conductor;
    }

    public String getCelular() {
        return this.celular_conductor;
    }

    public String getEmail() {
        return this.email_conductor;
    }

    public String getTwitterConductor() {
        return this.twitter_conductor;
    }

    public String getNombreEmergencias() {
        return this.nombre_emergencias;
    }

    public String getTelefonoEmergencia() {
        return this.telefono_emergencia;
    }

    /**
     * getReferencia returns the reference name, not the phone; getTelefonoReferencia returns the
     * phone.
     */
    public String getReferencia() {
        return this.nombre_referencia;
    }

    public String getTelefonoReferencia() {
        return this.telefono_referencia;
    }

    public String getPlaca() {
        return this.placa_conductor;
    }

    public String getMarca() {
        return this.marca_vehiculo;
    }

    public String getEmpresaVehiculo() {
        return this.empresa_vehiculo;
    }

    public String getFotoPase() {
        return this.foto_pase;
    }

    public String getTarjetaN() {
        return this.foto_tarjetan;
    }

    public String getTarjetaP() {
        return this.foto_tarjetap;
    }
}
