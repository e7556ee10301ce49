/*
 * Body of submitTaxStatement, holding only the declared tax resident identity.
 */
package cn.valvatro.cdam.data.model

data class TaxStatementModel(val taxResidentIdentity: String)
