package org.calnevan.springbidib.local;

/**local message to initialize the nodes table*/
public record CalnevanLocalNodeTabInitMessage() implements CalnevanLocalSimpleMessage {
}
