/*
 * Wraps the v4 REST endpoints for assessment templates, assessments and assessment papers behind
 * suspend methods that return Result values. Each public method calls one method of the private
 * Retrofit interface and passes its Response, together with the shared Retrofit instance, to
 * convertResponse inside makeSafeCall. Callers therefore receive either the payload type T carried
 * in ApiResponseV2<T> or a CallError. The only state is the Retrofit instance and the service
 * proxy built from it at construction. No method depends on another having run first.
 */
package com.zalrorex.liveboard.network.rest.client

import com.zalrorex.liveboard.network.data.AnswersDto
import com.zalrorex.liveboard.network.data.AssessmentDto
import com.zalrorex.liveboard.network.data.AssessmentPaperDto
import com.zalrorex.liveboard.network.data.AssessmentTemplateDto
import com.zalrorex.liveboard.network.data.AttachTemplateDto
import com.zalrorex.liveboard.network.data.ListDto
import com.zalrorex.liveboard.network.data.OnlineParticipants
import com.zalrorex.liveboard.network.data.TemplateDto
import com.zalrorex.liveboard.network.rest.ApiResponseV2
import com.zalrorex.liveboard.network.rest.CallError
import com.zalrorex.liveboard.network.rest.Result
import com.zalrorex.liveboard.network.rest.RetrofitClient
import com.zalrorex.liveboard.network.rest.convertResponse
import com.zalrorex.liveboard.network.rest.makeSafeCall

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

class AssessmentClient {

    /**
     * Comes from RetrofitClient's shared instance, so the base URL, converters and HTTP client are
     * whatever that object set up; it is also handed to every convertResponse call.
     */
    private val retrofit: Retrofit = RetrofitClient.instance
    /**
     * Retrofit builds this proxy once per AssessmentClient, and every public method goes through
     * it.
     */
    private val service = retrofit.create(AssessmentService::class.java)

    suspend fun getAssessmentTemplates(): Result<ListDto<AssessmentTemplateDto>, CallError> {
        return makeSafeCall {
            convertResponse(retrofit, service.getAssessmentTemplates())
        }
    }

    suspend fun getTemplate(id: String): Result<TemplateDto, CallError> {
        return makeSafeCall {
            convertResponse(retrofit, service.getTemplate(id))
        }
    }

    suspend fun getAssessments(sessionId: String): Result<ListDto<AssessmentDto>, CallError> {
        return makeSafeCall {
            convertResponse(retrofit, service.getAssessments(sessionId))
        }
    }

    suspend fun getAssessment(id: String): Result<AssessmentPaperDto, CallError> {
        return makeSafeCall {
            convertResponse(retrofit, service.getAssessment(id))
        }
    }

    suspend fun getSolvedAssessmentPaper(id: String): Result<AssessmentPaperDto, CallError> {
        return makeSafeCall {
            convertResponse(retrofit, service.getSolvedAssessmentPaper(id))
        }
    }

    suspend fun getPaperToResolve(id: String): Result<AssessmentPaperDto, CallError> {
        return makeSafeCall {
            convertResponse(retrofit, service.getPaperToResolve(id))
        }
    }

    suspend fun getSolvedAssessmentPapers(sessionId: String): Result<ListDto<AssessmentPaperDto>, CallError> {
        return makeSafeCall {
            convertResponse(retrofit, service.getSolvedAssessmentPapers(sessionId))
        }
    }

    /**
     * The public name differs from the service method: this posts the attach body to the
     * assessment collection endpoint and returns the resulting AssessmentPaperDto.
     */
    suspend fun attachTemplateToBoard(body: AttachTemplateDto): Result<AssessmentPaperDto, CallError> {
        return makeSafeCall {
            convertResponse(retrofit, service.attachAssessmentToBoard(body))
        }
    }

    /**
     * The id here is an assessment id, which fills the {id} segment of the path that lists that
     * assessment's papers.
     */
    suspend fun getAssessmentPapers(id: String): Result<ListDto<AssessmentPaperDto>, CallError> =
        makeSafeCall {
            convertResponse(retrofit, service.getAssessmentPapers(id))
        }

    /**
     * The participants object becomes the POST body of the start endpoint for the given assessment
     * id.
     */
    suspend fun startAssessment(
        assessmentId: String,
        participants: OnlineParticipants
    ): Result<AssessmentPaperDto, CallError> =
        makeSafeCall {
            convertResponse(retrofit, service.startAssessment(assessmentId, participants))
        }

    /**
     * The end endpoint takes only the assessment id in the path and sends no body.
     */
    suspend fun finishAssessment(
        assessmentId: String,
    ): Result<AssessmentPaperDto, CallError> =
        makeSafeCall {
            convertResponse(retrofit, service.finishAssessment(assessmentId))
        }

    /**
     * paperId fills the {paperId} path segment, and the answers become the request body,
     * serialized by the converter configured on the Retrofit instance.
     */
    suspend fun sendSolvedPaper(paperId: String, answers: AnswersDto): Result<AssessmentPaperDto, CallError> {
        return makeSafeCall {
            convertResponse(retrofit, service.sendSolvedPaper(paperId, answers))
        }
    }

    /**
     * Every path starts with a slash, so Retrofit resolves it against the host root of the base
     * URL and drops any path the base URL carries. Returning Response rather than the bare body
     * means Retrofit does not throw on non-2xx replies, so those replies reach convertResponse.
     */
    private interface AssessmentService {

        @GET("/api/v4/assessment-template")
        suspend fun getAssessmentTemplates(): Response<ApiResponseV2<ListDto<AssessmentTemplateDto>>>

        @GET("/api/v4/assessment-template/{id}")
        suspend fun getTemplate(@Path("id") id: String): Response<ApiResponseV2<TemplateDto>>

        /**
         * filters[sessionId] is the literal query name, and the session id is sent as its value.
         */
        @GET("/api/v4/assessment/")
        suspend fun getAssessments(@Query("filters[sessionId]") sessionId: String): Response<ApiResponseV2<ListDto<AssessmentDto>>>

        @GET("/api/v4/assessment/{id}")
        suspend fun getAssessment(@Path("id") id: String): Response<ApiResponseV2<AssessmentPaperDto>>

        @POST("/api/v4/assessment")
        suspend fun attachAssessmentToBoard(@Body body: AttachTemplateDto): Response<ApiResponseV2<AssessmentPaperDto>>

        @GET("/api/v4/assessment/{id}/paper")
        suspend fun getAssessmentPapers(@Path("id") id: String): Response<ApiResponseV2<ListDto<AssessmentPaperDto>>>

        @POST("/api/v4/assessment/{id}/start")
        suspend fun startAssessment(
            @Path("id") id: String,
            @Body body: OnlineParticipants
        ): Response<ApiResponseV2<AssessmentPaperDto>>

        @POST("/api/v4/assessment/{id}/end")
        suspend fun finishAssessment(
            @Path("id") id: String,
        ): Response<ApiResponseV2<AssessmentPaperDto>>

        @POST("/api/v4/assessment-paper/{paperId}/submit")
        suspend fun sendSolvedPaper(
            @Path("paperId") id: String,
            @Body body: AnswersDto
        ): Response<ApiResponseV2<AssessmentPaperDto>>

        /**
         * This uses the same filters[sessionId] key as the assessment list, but on the paper
         * collection.
         */
        @GET("/api/v4/assessment-paper")
        suspend fun getSolvedAssessmentPapers(@Query("filters[sessionId]") sessionId: String): Response<ApiResponseV2<ListDto<AssessmentPaperDto>>>

        @GET("/api/v4/assessment-paper/{id}")
        suspend fun getSolvedAssessmentPaper(@Path("id") id: String): Response<ApiResponseV2<AssessmentPaperDto>>

        /**
         * This looks up a paper by assessment id, not by paper id as the {id} route above does.
         */
        @GET("/api/v4/assessment-paper/by-assessment/{id}")
        suspend fun getPaperToResolve(@Path("id") id: String): Response<ApiResponseV2<AssessmentPaperDto>>
    }
}
