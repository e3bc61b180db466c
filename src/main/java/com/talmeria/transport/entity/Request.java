package com.talmeria.transport.entity;

/**
 * Vocabulary of the requests under requests/<instance token>/<TYPE>:<n>: the request types, and
 * the child names of a request node (the request itself and the server's answer).
 */
public class Request {
    public enum Type {
        GET_SERVER, ACTIVATE_SUBSCRIPTION, ACTIVATE_FIX_SUBSCRIPTION, ACTIVATE_COIN_SUBSCRIPTION,
        GET_ACTIVE_SUBSCRIPTIONS, GET_BOUGHT_PRODUCTS, GET_SERVER_DATE, GET_SKUS, GET_WALLET_ADDRESS,
        GET_ROOT_CERTIFICATE, CHECK_SUBSCRIPTION, REGISTER_NODE, GET_AGREEMENT, CANCEL_SUBSCRIPTION,
        GET_CRYPTO_COVER_DATA
    }

    public enum Value {
        NEW_REQUEST, DONE, ERROR
    }
}
