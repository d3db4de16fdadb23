/*
 * Local message record carrying one media service Sequence value as its state.
 */
package org.calnevan.springbidib.local;

import org.calnevan.springbidib.services.CalnevanMediaService;

public record CalnevanLocalHandleSignallerMessage(CalnevanMediaService.Sequence state) implements CalnevanLocalSimpleMessage {
}
