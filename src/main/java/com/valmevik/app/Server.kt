/*
 * Asks the server for this device's next call through Net.api and hands the caller a ticket, or
 * null, plus a reason string.
 */
package com.valmevik.app

import org.json.JSONObject

// Calls to the server.
object Server {

  // Asks the server for the next call for this device. `then` gets the ticket, or null with a
  // reason: "odd" when the answer was OK but could not be read, "unreachable" for no answer,
  // a 5xx or a 429, "signed_out" for a 401, otherwise the code the server sent.
  fun phone(then: (Ticket?, String) -> Unit) {
    val body = JSONObject().put("device", Keep.device).put("take", false)
    // Status 0 counts as unreachable, like 5xx and 429. On an OK reply the reason passed is always
    // "odd", even when the ticket was read, so callers should check the ticket for null first.
    Net.api(
      "POST",
      "/agent/phone",
      body,
    ) { answer ->
      if (answer.ok) then(runCatching { Ticket.read(answer.body) }.getOrNull(), "odd")
      else if (answer.status == 0 || answer.status >= 500 || answer.status == 429) then(null, "unreachable")
      else if (answer.status == 401) then(null, "signed_out")
      else then(null, answer.code)
    }
  }
}
