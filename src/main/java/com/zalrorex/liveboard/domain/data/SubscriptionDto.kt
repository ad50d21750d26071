/*
 * Describes a subscription with its features and permissions; permissions default to an empty
 * PermissionsDto.
 */
package com.zalrorex.liveboard.domain.data

class SubscriptionDto(
    val googleProductId: String?,
    val name: String,
    val features: List<Feature>,
    val permissions: PermissionsDto = PermissionsDto(),
) {

    /**
     * Collects each feature's name in list order and returns an empty list when features is empty.
     */
    fun getFeaturesStringList(): List<String> {
        val list = mutableListOf<String>()
        for (feature in features) {
            list.add(feature.name)
        }
        return list
    }
}
