/*
 * The backend's endpoints: each posts the signed parameter map as a form and answers ApiResp.
 */
package privodex.com.xxtx.net

import privodex.com.xxtx.net.dto.ApiResp
import privodex.com.xxtx.net.dto.IdResp
import privodex.com.xxtx.net.dto.LoginResp
import privodex.com.xxtx.net.dto.ProfileResp
import privodex.com.xxtx.net.dto.RulesResp
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiService {
    @FormUrlEncoded @POST("api/register")
    suspend fun register(@FieldMap params: Map<String, String>): ApiResp<IdResp>

    @FormUrlEncoded @POST("api/login")
    suspend fun login(@FieldMap params: Map<String, String>): ApiResp<LoginResp>

    @FormUrlEncoded @POST("api/profile")
    suspend fun getProfile(@FieldMap params: Map<String, String>): ApiResp<ProfileResp>

    @FormUrlEncoded @POST("api/rules")
    suspend fun getRules(@FieldMap params: Map<String, String>): ApiResp<RulesResp>

    @FormUrlEncoded @POST("api/rule/save")
    suspend fun saveRule(@FieldMap params: Map<String, String>): ApiResp<IdResp>

    @FormUrlEncoded @POST("api/rule/delete")
    suspend fun deleteRule(@FieldMap params: Map<String, String>): ApiResp<IdResp>
}
