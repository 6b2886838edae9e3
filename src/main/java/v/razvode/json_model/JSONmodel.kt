package v.razvode.json_model

// The ipstack service's answer as Gson fills it: only the fields that Main2Activity reads, each
// named as its JSON key. Gson leaves a missing or null key null, whatever the declared type.
class JSONmodel(
    val ip: String?,
    val type: String?,
    val continent_code: String?,
    val continent_name: String?,
    val country_code: String?,
    val country_name: String?,
    val region_code: String?,
    val region_name: String?,
    val city: String?,
    val zip: String?,
    val latitude: Double?,
    val longitude: Double?,
    val location: Location?
)

class Location(val capital: String?, val calling_code: String?, val languages: List<Language>)

class Language(val name: String?, val native: String?)
