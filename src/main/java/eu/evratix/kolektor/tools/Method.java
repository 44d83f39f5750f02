/*
 * Names the document kinds; PingManager acts only on Orders and Inventory.
 */
package eu.evratix.kolektor.tools;

public enum Method {
    Orders,
    Docs,
    Inventory,
    Product,
    Documents
}
